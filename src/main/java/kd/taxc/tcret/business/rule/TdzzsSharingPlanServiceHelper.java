/*
 * Groups static lookups for sharing plans, rules and clearing units. Each method queries one fixed
 * entity by id or by the caller's filters. The query-based methods return plain result rows with
 * only the listed columns. The load-based methods return entity objects that carry the named entry
 * collections.
 */
package kd.taxc.tcret.business.rule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TdzzsSharingPlanServiceHelper {

    /**
     * 查询分摊方案
     */
    public static DynamicObject querySharingPlan(QFilter filter) {
        // Only id is fetched, so the result serves to find a plan or test whether one exists, not
        // to read its content.
        return QueryServiceHelper.queryOne("tcret_tdzzs_edit_share", "id", new QFilter[]{filter});
    }


    public static DynamicObject queryRuleById(Object id) {
        // Reads the rule's type together with its id.
        return QueryServiceHelper.queryOne("tcret_lvat_rule", "id,ruletype", new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * 获取土地清算信息
     */
    public static DynamicObjectCollection queryUnitsByIds(List<Long> ids) {
        // Matches every id in the list through an in-condition and reads the sub-building type
        // from the prepaymentinfo entry.
        return QueryServiceHelper.query("tdm_tdzzs_clearing_unit", "prepaymentinfo.subbuildingtype", new QFilter[]{new QFilter("id", "in", ids)});
    }

    public static DynamicObject[] queryUnits(QFilter[] qFilters) {
        // The caller supplies the whole filter array.
        return BusinessDataServiceHelper.load("tdm_tdzzs_clearing_unit", "id,taxproject.name,prepaymentinfo,prepaymentinfo.subbuildingtype", qFilters);
    }

    public static DynamicObject queryPlanById(Long id) {
        //查询记录
        return BusinessDataServiceHelper.loadSingle("tcret_tdzzs_share", "id,name,creator,createtime,ruleentity,ruleentity.ruleid,ruleentity.id,orgentity,orgentity.orgid,orgentity.id,prepayentity,prepayentity.id,prepayentity.prepayid,fclxzmentity,fclxzmentity.id,fclxzmentity.fclxzmid", new QFilter[]{new QFilter("id", "=", id)});
    }

}
