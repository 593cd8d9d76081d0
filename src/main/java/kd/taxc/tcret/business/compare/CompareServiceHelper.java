/*
 * Finds the comparison list record that exactly matches an organization, a draft type and both
 * period dates, then loads that record in full.
 */
package kd.taxc.tcret.business.compare;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CompareServiceHelper {

    public static DynamicObject queryCompareDraft(Long orgId, String drafttype, Date skssqq, Date skssqz){
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org","=",orgId));
        qFilters.add(new QFilter("drafttype","=",drafttype));
        qFilters.add(new QFilter("skssqq","=",skssqq));
        qFilters.add(new QFilter("skssqz","=",skssqz));
        // Only the id column is read first. The complete object, with its entries, is then loaded
        // by that id, and null is returned when no record matches.
        DynamicObject object = QueryServiceHelper.queryOne("tcret_compare_list", "id", qFilters.toArray(new QFilter[0]));
        if (object != null) {
            return BusinessDataServiceHelper.loadSingle(object.get("id"), "tcret_compare_list");
        }
        return null;
    }

}
