/*
 * Shared accrual flow: execute reads the organization and period from the engine model, works out
 * which tax items the organization's main data allows for the whole period, loads the applicable
 * rules, and passes both to the subclass's setAccrualDetailList. Rules come from three rule
 * entities, each queried once for the organization's own enabled private accrual rules and once
 * for rules shared to it through a sharing plan. Subclasses also get helpers that sum per-key
 * amount lists held as decimal strings.
 */
package kd.taxc.tcret.business.accrual.yhs.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcret.business.accrual.yhs.YhsAccrualDataService;

public abstract class AbstractYhsAccrualDataServiceImpl implements YhsAccrualDataService {
    private static final String EFFECTIVEDATE = "effectivedate";
    private static final String EXPIRYDATE = "expirydate";

    //所属期止晚于该时间时使用子税目税率
    protected static final Date beginDate = DateUtils.stringToDate("2022-06-30 23:59:59", "yyyy-MM-dd HH:mm:ss");

    //设置计提明细表
    protected abstract void setAccrualDetailList(DynamicObjectCollection detailList, EngineModel engineModel, List<DynamicObject> rules, List<Long> fitTaxItem) throws Exception;

    /**
     * Template method; it builds no detail rows itself, so the subclass decides what goes into
     * detailList. An orgId that is not a number fails at Long.valueOf before any query runs.
     */
    @Override
    public void execute(DynamicObjectCollection detailList, EngineModel engineModel) throws Exception {
        String orgId = engineModel.getOrgId();
        Date skssqq = DateUtils.stringToDate(engineModel.getStartDate());
        Date skssqz = DateUtils.stringToDate(engineModel.getEndDate());
        // 所属期内适用的税目
        List<Long> fitTaxItem = findFitTaxItem(Long.valueOf(orgId), skssqq, skssqz);
        //查询配置的规则
        List<DynamicObject> rules = queryRuleList(orgId);
        setAccrualDetailList(detailList, engineModel, rules, fitTaxItem);
    }

    /**
     * Merges sourceMap into targetMap key by key with addAmountsIntoTargetList and returns the
     * same targetMap; a key whose merged list is empty is not written, so keys empty on both sides
     * never appear in the result.
     */
    Map<String, List<String>> addTaxitemList(Map<String, List<String>> targetMap,
                                             Map<String, List<String>> sourceMap) {
        for (Map.Entry<String, List<String>> entry : sourceMap.entrySet()) {
            List<String> stringList = addAmountsIntoTargetList(targetMap.get(entry.getKey()), entry.getValue());
            if (CollectionUtils.isEmpty(stringList)) {
                continue;
            }
            targetMap.put(entry.getKey(), stringList);
        }
        return targetMap;
    }

    /**
     * Sums two amount lists position by position and returns targetList changed in place; if only
     * one list has entries that list itself is returned, and if neither does a new empty list is
     * returned. sourceList must be at least as long as targetList.
     */
    List<String> addAmountsIntoTargetList(List<String> targetList, List<String> sourceList) {
        if (CollectionUtils.isEmpty(targetList) && CollectionUtils.isEmpty(sourceList)) {
            return new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(targetList)) {
            return sourceList;
        }
        if (CollectionUtils.isEmpty(sourceList)) {
            return targetList;
        }
        // Positions 1 and 3 keep the target's value; every other position is added as a
        // BigDecimal, with an empty string counted as zero. Example: target ["100","0.5","","0.3"]
        // plus source ["50","0.5","20","0.3"] gives ["150","0.5","20","0.3"].
        for (int i = 0; i < targetList.size(); i++) {
            // 核定比例和税率不进行汇总
            if (i == 1 || i == 3) {
                continue;
            }
            String s1 = targetList.get(i);
            if(s1.isEmpty()){
                s1="0";
            }
            String s2 = sourceList.get(i);
            if(s2.isEmpty()){
                s2="0";
            }
            targetList.set(i, new BigDecimal(s1).add(new BigDecimal(s2)).toString());
        }
        return targetList;
    }

    /**
     * Collects rules from tcsd_rule_yshtpz, tcsd_rule_cqzysj and tcsd_rule_zjzb in that order:
     * first the organization's own enabled private rules whose purpose contains sjjt, then enabled
     * sjjt rules listed for it in tcsd_sharingplan, which are not filtered by org or rule type.
     */
    private List<DynamicObject> queryRuleList(String orgId) {

        List<DynamicObject> allRules = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "private");
        QFilter ruleuseFilter =  new QFilter("rulepurpose","like","%sjjt%");

        //查询本组织的tcsd_rule_yshtpz规则
        DynamicObject[] yshtpz = BusinessDataServiceHelper.load("tcsd_rule_yshtpz", MetadataUtil.getAllSubFieldString("tcsd_rule_yshtpz"),
                new QFilter[] {orgFilter,ruletypeFilter,ruleuseFilter,enableFilter});
        allRules.addAll(Arrays.stream(yshtpz).collect(Collectors.toList()));

        //查询本组织的tcsd_rule_cqzysj规则
        DynamicObject[] cqzysj = BusinessDataServiceHelper.load("tcsd_rule_cqzysj", MetadataUtil.getAllSubFieldString("tcsd_rule_cqzysj"),
                new QFilter[] {orgFilter,ruletypeFilter,ruleuseFilter,enableFilter});
        allRules.addAll(Arrays.stream(cqzysj).collect(Collectors.toList()));

        //查询本组织的tcsd_rule_zjzb规则
        DynamicObject[] zjzb = BusinessDataServiceHelper.load("tcsd_rule_zjzb", MetadataUtil.getAllSubFieldString("tcsd_rule_zjzb"),
                new QFilter[] {orgFilter,ruletypeFilter,ruleuseFilter,enableFilter});
        allRules.addAll(Arrays.stream(zjzb).collect(Collectors.toList()));

        //共有规则——可共享给当前组织的规则
        List<QFilter> planQfilters = new ArrayList<>();
        QFilter sharingOrg = new QFilter("orgentity.orgid", "=", Long.parseLong(orgId));
        planQfilters.add(sharingOrg);
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("tcsd_sharingplan","ruleentity.ruleid as ruleid, ruleentity.type as type",planQfilters.toArray(new QFilter[0]));
        // Sharing-plan rows are grouped by their type value; only the groups yshtpz, cqzysj and
        // zjzb are read, and a missing group yields an empty id set.
        Map<String, List<DynamicObject>> groups = sharingRules.stream().collect(Collectors.groupingBy(s -> s.getString("type")));

        //查询共享的tcsd_rule_yshtpz规则
        Set<Long> yshtpzIds = groups.getOrDefault("yshtpz", new ArrayList<>()).stream().map(s -> s.getLong("ruleid")).collect(Collectors.toSet());
        QFilter yshtFilter = new QFilter("id","in",yshtpzIds);
        DynamicObject[] yshtShareCollect = BusinessDataServiceHelper.load("tcsd_rule_yshtpz", MetadataUtil.getAllSubFieldString("tcsd_rule_yshtpz"),
                new QFilter[]{yshtFilter,ruleuseFilter,enableFilter});
        allRules.addAll(Arrays.stream(yshtShareCollect).collect(Collectors.toList()));

        //查询共享的tcsd_rule_cqzysj规则
        Set<Long> cqzysjIds = groups.getOrDefault("cqzysj", new ArrayList<>()).stream().map(s -> s.getLong("ruleid")).collect(Collectors.toSet());
        QFilter cqzysjFilter = new QFilter("id","in",cqzysjIds);
        DynamicObject[] qzysjShareCollect = BusinessDataServiceHelper.load("tcsd_rule_cqzysj", MetadataUtil.getAllSubFieldString("tcsd_rule_cqzysj"),
                new QFilter[]{cqzysjFilter,ruleuseFilter,enableFilter});
        allRules.addAll(Arrays.stream(qzysjShareCollect).collect(Collectors.toList()));

        //查询共享的tcsd_rule_zjzb规则
        Set<Long> zjzbIds = groups.getOrDefault("zjzb", new ArrayList<>()).stream().map(s -> s.getLong("ruleid")).collect(Collectors.toSet());
        QFilter zjzbFilter = new QFilter("id","in",zjzbIds);
        DynamicObject[] zjzbShareCollect = BusinessDataServiceHelper.load("tcsd_rule_zjzb", MetadataUtil.getAllSubFieldString("tcsd_rule_zjzb"),
                new QFilter[]{zjzbFilter,ruleuseFilter,enableFilter});
        allRules.addAll(Arrays.stream(zjzbShareCollect).collect(Collectors.toList()));

        return allRules;
    }

    private List<Long> findFitTaxItem(Long orgId, Date skssqq, Date skssqz) {
        // Returns an empty list when the organization's yhs flag is false, or when its main-data
        // query fails or finds nothing.
        Boolean yhsEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();
        if (yhsEnable) {
            TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgId));
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                // Only the first main-data record's yhsentity rows are read; each kept row
                // contributes its taxrate.id, duplicates included.
                return taxResult.getData().get(0).getDynamicObjectCollection("yhsentity")
                        .stream()
                        .filter(a -> {
                            // Rows whose taxrate number is 013 or 014 are never treated as
                            // fitting.
                            if (Lists.newArrayList("013","014").contains(a.getString("taxrate.number"))){
                                return false;
                            }
                            // The period is widened to whole months, and a row fits only if its
                            // validity covers that span. Example: period 2023-04-15 to 2023-06-10
                            // gives 2023-04-01 to the month end of June; a row effective
                            // 2023-01-01 and expiring 2023-12-31 fits, one effective 2023-05-01
                            // does not.
                            Date startDate = DateUtils.getFirstDateOfMonth(skssqq);
                            Date endDate = DateUtils.getLastDateOfMonth2(skssqz);
                            Date effectivedate = a.getDate(EFFECTIVEDATE);
                            Date expirydate = a.getDate(EXPIRYDATE);
                            // A row missing either date never fits.
                            if (effectivedate == null || expirydate == null) {
                                return false;
                            }
                            return effectivedate.compareTo(startDate) <= 0 &&
                                    expirydate.compareTo(endDate) >= 0;
                        }).map(s -> s.getLong("taxrate.id"))
                        .collect(Collectors.toList());
            }
        }
        return new ArrayList<>();
    }
}
