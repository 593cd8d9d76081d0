/*
 * Returns one filter on the source entity for a declaration id. Any status other than add or edit,
 * view included, takes the sbbid branch.
 */
package kd.taxc.tcret.common.utils;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;

/**
 * 申报表税源明细过滤条件
 */
public class QFilterUtils {

    private QFilterUtils() {
    }

    /**
     * 申报表 sbbid 对应的税源过滤条件：新增、编辑时取申报表与税源的映射关系，查看时按税源上回写的 sbbid
     */
    public static QFilter buildQFilter(OperationStatus status, String entityName, Long sbbid) {
        if (OperationStatus.ADDNEW == status || OperationStatus.EDIT == status) {
            List<Long> taxSourceIds = SourceOperateHelper.queryTaxSourceIds(entityName, sbbid);
            return new QFilter("id", "in", taxSourceIds);
        }
        return new QFilter("sbbid", "=", sbbid);
    }
}
