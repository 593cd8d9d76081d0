/*
 * Overrides the base list operation's draft write-back hook so that it deletes the draft report
 * information for the given declaration's id, passed as a one-element list.
 */
package kd.taxc.tcret.opplugin.declarelist;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.opplugin.DeclareQueryListOp;
import kd.taxc.tcret.business.draft.DraftWriteBackService;

public class TcretDeclareQueryListOp extends DeclareQueryListOp {

    @Override
    protected void revWriteDraft(DynamicObject entity) {
        entity.getString("type");
        Long sbbid = entity.getLong("id");
        DraftWriteBackService.deleteDeclareReportInfo(Collections.singletonList(sbbid));

    }
}
