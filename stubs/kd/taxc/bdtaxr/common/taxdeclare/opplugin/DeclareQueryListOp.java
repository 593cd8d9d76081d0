// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.taxdeclare.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * Operation on the declaration query list that gives up declarations (delete and the like): once
 * the operation's own work is done inside the transaction, the drafts written back to each
 * declaration are released through {@link #revWriteDraft(DynamicObject)}.
 */
public class DeclareQueryListOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject declaration : e.getDataEntities()) {
            revWriteDraft(declaration);
        }
    }

    /** Releases the drafts written back to the declaration (none in the base). */
    protected void revWriteDraft(DynamicObject declaration) {
    }
}
