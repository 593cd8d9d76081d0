/*
 * When rent records are deleted, also deletes their rent ledger rows and adjustment rows in the
 * same transaction. For each record, one ledger row found by rent id supplies the org and period,
 * and deletions then filter by those values plus the rent id. A record without a ledger row is
 * skipped, so its adjustment rows stay.
 */
package kd.taxc.tcret.opplugin;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
* 删除租金台账详情界面，会连同台账数据、调整数据一起删除
*/
public class RentalAccountDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * @param args 操作事务参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for(DynamicObject dataEntity : dataEntities){
            // rentid is matched against the record id converted to text.
            QFilter rentidFilter  = new QFilter("rentid", "=", dataEntity.get("id")+"");
            // Only one ledger row is read to find the organisation and period; the rows of that
            // organisation and period that belong to this rent record are then deleted.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcret_zjcj_accdet", "skssqq,skssqz,org", new QFilter[]{rentidFilter});
            if(null == dynamicObject){
                continue;
            }
            Long org = dynamicObject.getLong("org");
            Date skssqq = dynamicObject.getDate("skssqq");
            Date skssqz = dynamicObject.getDate("skssqz");
            QFilter orgFilter = new QFilter("org", "=", org);
            QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
            QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);
            //删除租金台账
            DeleteServiceHelper.delete("tcret_zjcj_accdet", new QFilter[] {orgFilter, skssqqFilter, skssqzFilter, rentidFilter});
            //删除调整数据
            String rentid = dataEntity.get("id") + "";
            // Adjustment rows are keyed by the rent id alone or with _modify or _modifyagain
            // appended, so all three variants are removed.
            DeleteServiceHelper.delete("tcret_adjust_detail", new QFilter[] {orgFilter, skssqqFilter, skssqzFilter,
                    new QFilter("rentid", "in", Arrays.asList(rentid, rentid + "_modify", rentid + "_modifyagain"))});
        }
    }
}
