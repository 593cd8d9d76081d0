/*
 * Collects the tax rules that apply to house rental contracts, reports how far rent collection has
 * got for one contract and period, and starts the collection run. fetchRules merges rules linked
 * directly to each contract with rules reached through sharing schemes for one org, keyed by
 * contract id. getGatherStatus takes that map to tell a contract with no rules apart.
 * gatherHouseRent hands an org and a period to the engine, which does the gathering itself.
 */
package kd.taxc.tcret.business.taxsource;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.utils.EngineUtils;

public class HouseRentServiceHelper {

    /**
     * Only rules whose enable field is 1 are returned. A contract with direct rules keeps them
     * first and then gets its shared rules appended, and a contract with only shared rules gets
     * the shared list as it is. Nothing removes a rule found both ways, so it can appear twice in
     * one list.
     */
    public static Map<Long, List<DynamicObject>> fetchRules(List<Object> houseRentalIds, Long orgId) {
        QFilter q1 = new QFilter("leasecontractno", "in", houseRentalIds);
        QFilter q2 = new QFilter("enable", "=", "1");
        Map<Long,List<DynamicObject>> shareLeaseRulesMap=getShareRule(houseRentalIds,orgId);
        List<Object> ruleIds = QueryServiceHelper.queryPrimaryKeys("tcret_rule_fcczzj", new QFilter[]{q1, q2}, null, -1);
        DynamicObject[] rules = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType("tcret_rule_fcczzj"));
        Map<Long, List<DynamicObject>> leaseRulesMap = Arrays.stream(rules).collect(Collectors.groupingBy(rule -> rule.getDynamicObject("leasecontractno").getLong("id")));
        for(Map.Entry<Long,List<DynamicObject>> entry:shareLeaseRulesMap.entrySet()){
            if(leaseRulesMap.containsKey(entry.getKey())) {
                leaseRulesMap.get(entry.getKey()).addAll(entry.getValue());
            }
            else {
                leaseRulesMap.put(entry.getKey(),entry.getValue());
            }
        }
        return leaseRulesMap;
    }
    /**
     * The sharing scheme query yields one flat row per combination of org, rule and lease entries.
     * Rows are therefore grouped by lease id before each lease's rule ids are looked up, which
     * costs one query and one load per lease.
     */
    private static Map<Long, List<DynamicObject>> getShareRule(List<Object> houseRentalIds, Long orgId){
        QFilter sharingorg = new QFilter("orgentity.orgid","=", orgId);
        QFilter sharingLease = new QFilter("leaseentity.leaseid","in", houseRentalIds);
        DynamicObjectCollection sharingRules =  QueryServiceHelper.query("tcret_sharingscheme", "orgentity.orgid as orgid,ruleentity.ruleid as ruleid, ruleentity.type as type, leaseentity.leaseid as leaseid", new QFilter[]{sharingorg, sharingLease});

        Map<Long,List<DynamicObject>> leaseidMap=sharingRules.stream().collect(Collectors.groupingBy(r->r.getLong(("leaseid"))));
        Map<Long,List<DynamicObject>> leaseRulesMap = new HashMap<>(leaseidMap.size());
        QFilter enable = new QFilter("enable", "=", "1");
        for (Map.Entry<Long,List<DynamicObject>> entry:leaseidMap.entrySet()){
            QFilter ids=new QFilter("id","in",entry.getValue().stream().map(r->r.getLong("ruleid")).toArray());
            // Re-query so that only enabled rules among the shared ids are loaded; a lease whose
            // shared rules are all disabled gets no key.
            List<Object> ruleIds = QueryServiceHelper.queryPrimaryKeys("tcret_rule_fcczzj", new QFilter[]{ids, enable}, null, -1);
            DynamicObject[] shareRules = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType("tcret_rule_fcczzj"));
            if (shareRules.length > 0) {
                leaseRulesMap.put(entry.getKey(),Arrays.asList(shareRules));
            }
        }
        return leaseRulesMap;

    }

    /***
     * 获取采集状态
     * @return 1::未采集(无规则），2::采集中，0::采集完毕
     */
    public static int getGatherStatus(Map<Long, List<DynamicObject>> rulesMap, Long houseRentalId, Date startdate, Date enddate) {
        QFilter q1 = new QFilter("id", QCP.equals, houseRentalId);
        // Together q2, q3 and q4 match any rent entry that overlaps the period: one containing
        // startdate, one containing enddate, or one lying inside it. For a period from 1 Jan to 31
        // Mar, an entry from 1 Feb to 28 Feb matches only through q4.
        QFilter q2 = new QFilter("rententryentity.startdate", QCP.less_equals, startdate).and("rententryentity.enddate", QCP.large_equals, startdate);
        QFilter q3 = new QFilter("rententryentity.startdate", QCP.less_equals, enddate).and("rententryentity.enddate", QCP.large_equals, enddate);
        QFilter q4 = new QFilter("rententryentity.startdate", QCP.large_equals, startdate).and("rententryentity.enddate", QCP.less_equals, enddate);
        boolean isexist = QueryServiceHelper.exists("tdm_house_rental_info", new QFilter[]{q1.and(q2.or(q3).or(q4))});
        // Existing rental data is checked before the rules, so a contract without rules still
        // reports 2 once it has an overlapping entry.
        if (isexist) {
            return 2;
        }
        // A null map skips the rule check and leads to 0.
        if (rulesMap != null && rulesMap.get(houseRentalId) == null) {
            return 1;
        }
        return 0;
    }

    public static void gatherHouseRent(String orgId, String skssqq, String skssqz, Long taxauthority) {
        // orgId must be a numeric string, because it is parsed to a long for the org relation
        // lookup; skssqq and skssqz go to the engine as strings and are converted to dates only
        // for that lookup.
        EngineModel engineModel = new EngineModel(orgId, skssqq, skssqz);
        engineModel.getCustom().put("FromClass", "HouseRentAutoCollect");
        engineModel.getCustom().put("OrgRelationMap", TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(
                Collections.singletonList(Long.parseLong(orgId)), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz)));
        engineModel.getCustom().put("taxauthority", taxauthority);
        EngineUtils.execute(Collections.singletonList(engineModel));
    }
}
