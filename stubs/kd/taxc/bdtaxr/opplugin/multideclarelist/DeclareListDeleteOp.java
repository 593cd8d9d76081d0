// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Delete of declaration-list bills. Inside the transaction, before the bills go, the rows of the report model
 * ({@link #getModelNumber()}) that belong to the deleted bills (field {@code sbbid}) are deleted,
 * then {@link #businessDelete(List)} does the subclass's own clean-up.
 */
public class DeclareListDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            ids.add(bill.getPkValue());
        }
        if (ids.isEmpty()) {
            return;
        }
        String model = getModelNumber();
        if (model != null && !model.isEmpty()) {
            DeleteServiceHelper.delete(model, new QFilter[]{new QFilter("sbbid", "in", ids)});
        }
        businessDelete(ids);
    }

    /** The entity of the report data of these bills (none in the base). */
    protected String getModelNumber() {
        return null;
    }

    /** Clean-up after the delete (none in the base). */
    protected void businessDelete(List<Object> ids) {
    }
}
