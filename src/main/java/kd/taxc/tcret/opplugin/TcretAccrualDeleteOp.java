/*
 * Deletes the actual-accrual detail rows tied to accrual records being deleted, as a subclass of
 * the shared declaration-list delete operation that supplies the model number and a delete hook.
 * For each deleted record with tax type "8", detail rows with the same org and the same period
 * start and end dates are removed.
 */
package kd.taxc.tcret.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.opplugin.multideclarelist.DeclareListDeleteOp;

public class TcretAccrualDeleteOp extends DeclareListDeleteOp {

    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    /**
     * 删除计提单后，按组织及税款所属期删除对应的实际计提明细
     *
     * @param ids
     */
    protected void businessDelete(List<Object> ids) {
        DynamicObjectCollection dObj = QueryServiceHelper.query("tcret_yhs_acccrual", "org,skssqq,skssqz,taxtype",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dynamicObject : dObj) {
            String taxtype = dynamicObject.getString("taxtype");
            // Records of any other tax type leave the detail table untouched; all three filters
            // must match exactly, so a detail row whose period differs on either date is kept.
            if ("8".equals(taxtype)) {
                QFilter orgFilter = new QFilter("org", "=", dynamicObject.getLong("org"));
                QFilter startFilter = new QFilter("skssqq", "=", dynamicObject.getDate("skssqq"));
                QFilter endFilter = new QFilter("skssqz", "=", dynamicObject.getDate("skssqz"));
                DeleteServiceHelper.delete("tcret_yhs_sjjt_detail",
                        new QFilter[]{orgFilter, startFilter, endFilter});
            }
        }
    }
}
