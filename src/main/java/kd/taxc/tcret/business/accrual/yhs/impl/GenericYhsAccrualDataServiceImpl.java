/*
 * Builds stamp-duty accrual detail rows in three stages: each accrual rule is run as an
 * AccountDetailTask on the shared thread pool, and the records it returns are saved. Each record's
 * businessmap is merged into allCollectMap under a composite key
 * (taxlimit#deductiontype#taxitem#subtaxitem id or 0, plus #tcret_yhs_tax_source_info for
 * tax-source records). setDetail then regroups the saved records by the same key shape and writes
 * one detail row per key and organisation with amounts, tax and relief. The key must be built
 * identically in both places, or details_tag gets no matching records.
 */
package kd.taxc.tcret.business.accrual.yhs.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.DiscountHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.dto.YhsSjjtData;
import kd.taxc.tcret.business.taxsource.task.AccountDetailTask;
import kd.taxc.tcret.common.utils.DynamicUtils;
import kd.taxc.tcret.common.utils.YhsAccrualUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 *  印花税计提明细数据服务
 */
public class GenericYhsAccrualDataServiceImpl extends AbstractYhsAccrualDataServiceImpl {

    /**
     * Separator for the composite key segments; setDetail splits on it and reads segments by
     * position, so a segment must not itself contain it.
     */
    private static final String SPLIT = "#";

    /**
     * Entry point: with no rules, detailList is left untouched; otherwise records are created and
     * saved before any detail row is added.
     */
    @Override
    protected void setAccrualDetailList(DynamicObjectCollection detailList, EngineModel engineModel, List<DynamicObject> rules, List<Long> fitTaxItem) throws Exception {
        // 获取custom参数
        Map<String, Object> custom = engineModel.getCustom();
        String orgId = engineModel.getOrgId();
        // Accounting org resolved once from the tax org and stamped on every detail row as accorg.
        Long defaultAccountOrg = (Long) OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(Long.parseLong(orgId)).getData();
        String isXxwlqy = (String) custom.get("isxxwlqy");
        HashMap<String, Map<String, List<String>>> allCollectMap = new HashMap<>();
        if (EmptyCheckUtils.isNotEmpty(rules)) {
            List<DynamicObject> accountingSaveList = getYhsRules(fitTaxItem, rules, engineModel, allCollectMap, isXxwlqy);
            setDetail(allCollectMap, detailList, accountingSaveList, isXxwlqy, defaultAccountOrg);
        }
    }


    /**
     * Runs each rule in turn, accumulates per-key organisation amounts into allCollectMap, and
     * returns every accounting record created, all saved in one batch at the end.
     */
    private List<DynamicObject> getYhsRules(List<Long> fitTaxItem, List<DynamicObject> rules, EngineModel engineModel,
            Map<String, Map<String, List<String>>> allCollectMap, String isXxwlqy) throws Exception {
        // Fixed cutoff; a rule's sub tax item only takes part in the key and rate when the period
        // end falls after the last moment of this day.
        Date date = DateUtils.stringToDate2("2022-06-30");
        Date skssqq = DateUtils.stringToDate2(engineModel.getStartDate());
        Date skssqz = DateUtils.stringToDate2(engineModel.getEndDate());
        List<DynamicObject> yhsEntityList = YhsUtils.queryYhsEntityList(Long.parseLong(engineModel.getOrgId()));
        // Concurrent maps, because they are handed to tasks running on the thread pool.
        Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
        Map<String, String> dataMap = new ConcurrentHashMap<>();
        List<DynamicObject> accountingSaveList = new ArrayList<>();
        for (DynamicObject rule : rules) {
            String taxitem = rule.getDynamicObject("taxitem").getString("name");
            DynamicObject deductioncode = rule.getDynamicObject("deductioncode");
            String deductiontype = deductioncode != null ? deductioncode.getString("deductiontype") : "";
            String declaretype = rule.getString("declaretype");
            // Tax period is looked up from the organisation's stamp-duty entities by item name,
            // period range and declare type, and forms the first key segment.
            String taxlimit = YhsAccrualUtils.findPeriodInYhsEntitys(yhsEntityList,taxitem,skssqq,skssqz,declaretype);
            String rate = rule.getDynamicObject("taxitem").getString("taxrate");
            String entityName = rule.getDynamicObjectType().getName();
            String allCollectMapKey = taxlimit + SPLIT + deductiontype + SPLIT + taxitem;
            // Rules of entity tcsd_rule_zjzb never use the sub tax item, so their key always falls
            // back to the #0 suffix.
            if (!"tcsd_rule_zjzb".equals(entityName)) {
                DynamicObject subtaxitem = rule.getDynamicObject("subtaxitem");
                if (null != subtaxitem && skssqz.after(DateUtils.getDayLast(date))) {
                    String value = subtaxitem.getString("value");
                    if (!StringUtils.isEmpty(value)) {
                        // A non-empty sub tax item value overrides the tax item's rate.
                        rate = value;
                    }
                    allCollectMapKey += SPLIT + subtaxitem.get("id");
                }
            }
            // Pads keys without a sub tax item to four segments, e.g. "A#B#C" becomes "A#B#C#0",
            // so setDetail can parse keys[3] as a Long.
            if (allCollectMapKey.split(SPLIT).length == 3) {
                allCollectMapKey += SPLIT + "0";
            }
            // Strips the per-mille sign, so "0.3‰" becomes "0.3" before it goes to the task.
            String taxrate = rate.replace("‰", "");
            BigDecimal jmrate = DiscountHelper.calculateDiscountRate(deductioncode,isXxwlqy);

            String serialno = UUID.randomUUID();
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
            // For tax items outside fitTaxItem, only entry rows sourced from
            // tcret_yhs_tax_source_info are kept; a rule left with no rows is skipped.
            if (!fitTaxItem.contains(rule.getLong("taxitem.id"))){
                entryentity.removeIf(d -> !"tcret_yhs_tax_source_info".equals(d.getDynamicObject("table").getString("entityname")));
            }
            if (EmptyCheckUtils.isEmpty(entryentity)) {
                continue;
            }
            AccountDetailTask ruleSettingTask = new AccountDetailTask(dataMap,errorMap, rule, engineModel, entryentity, serialno,
                    "tcret_yhs_sjjt_detail",taxrate,rule.getDataEntityType().getName(),null,DeclareTaxType.YHS.getBaseTaxId(), jmrate);
            // The task is submitted to the shared pool, and its futures are resolved into the
            // accounting records it produced.
            List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
            List<DynamicObject> accountingList = EngineTask.getFutureList(futures);

            accountingSaveList.addAll(accountingList);
            for (DynamicObject dynamicObject : accountingList) {
                String map = (String) dynamicObject.get("businessmap");
                // businessmap is stored as JSON on each record; entries with null value lists are
                // dropped before merging, because setDetail indexes into every list.
                Map<String, List<String>> businessmap = (Map<String, List<String>>) SerializationUtils.fromJsonString(map, Map.class);
                if (!CollectionUtils.isEmpty(businessmap)) {
                    businessmap.entrySet().removeIf(entry -> entry.getValue() == null);
                }
                // Tax-source records get their own key suffix so their amounts stay separate from
                // other records of the same rule.
                String key = allCollectMapKey;
                if ("tcret_yhs_tax_source_info".equals(dynamicObject.getDynamicObject("table").getString("entityname"))) {
                    key += SPLIT + "tcret_yhs_tax_source_info";
                }
                // Records sharing a key are combined through addTaxitemList; the first one is
                // stored as is.
                if (allCollectMap.containsKey(key)) {
                    allCollectMap.put(key, addTaxitemList(allCollectMap.get(key), businessmap));
                } else {
                    allCollectMap.put(key, businessmap);
                }
            }
        }
        SaveServiceHelper.save(accountingSaveList.toArray(new DynamicObject[0]));
        return accountingSaveList;
    }

    /**
     * Turns each allCollectMap key and organisation pair into one detail row, attaching the saved
     * records that share that key as details_tag.
     */
    private void setDetail(Map<String, Map<String, List<String>>> allCollectMap, DynamicObjectCollection detailList, List<DynamicObject> accountingSaveList, String isXxwlqy, Long defaultAccountOrg) {
        // Rebuilds the same key from the saved records' own fields; the sub tax item id is used
        // only when the type is not "3" and skssqz is after beginDate, otherwise "0".
        Map<String, List<DynamicObject>> accountingMap = accountingSaveList.stream().collect(Collectors.groupingBy(d -> {
            String allCollectMapKey = d.getString("taxlimit") + SPLIT + d.getString("deductiontype") + SPLIT + d.getString("taxitem");
            if (d.getDynamicObject("subtaxitem") != null && !"3".equals(d.getString("type")) && d.getDate("skssqz").after(beginDate)) {
                allCollectMapKey += SPLIT + d.getDynamicObject("subtaxitem").get("id");
            } else {
                allCollectMapKey += SPLIT + "0";
            }
            if ("tcret_yhs_tax_source_info".equals(d.getDynamicObject("table").getString("entityname"))) {
                allCollectMapKey += SPLIT + "tcret_yhs_tax_source_info";
            }
            return allCollectMapKey;
        }));
        DataEntityPropertyCollection properties = detailList.getDynamicObjectType().getProperties();
        for (Map.Entry<String, Map<String, List<String>>> entry : allCollectMap.entrySet()) {
            // Key segments by position: 0 taxlimit, 1 deductiontype, 2 taxitem, 3 sub tax item id
            // or "0", and an optional tcret_yhs_tax_source_info suffix.
            String[] keys = entry.getKey().split(SPLIT);
            String deductiontype = keys[1];
            String taxitem = keys[2];
            String subtaxitem = keys[3];
            Map<String, List<String>> map = entry.getValue();
            for (Map.Entry<String, List<String>> entrydetail : map.entrySet()) {
                // The inner map is keyed by organisation id, and its list is read by index: 0 the
                // base amount, 1 hdbl, 3 the tax rate.
                String bosorgid = entrydetail.getKey();
                List<String> amountList = entrydetail.getValue();

                DynamicObject rententryentity = detailList.addNew();
                rententryentity.set("accorg", DynamicUtils.setDynamicObject(properties, "accorg", defaultAccountOrg));
                // A non-numeric organisation key leaves bosorg unset instead of failing the row.
                try {
                    rententryentity.set("bosorg", DynamicUtils.setDynamicObject(properties, "bosorg", Long.valueOf(bosorgid)));
                } catch (NumberFormatException ignored) {}
                rententryentity.set("taxitem", taxitem);
                // A key suffix of "0" is passed on as sub tax item id 0.
                rententryentity.set("subtaxitem", DynamicUtils.setDynamicObject(properties, "subtaxitem", Long.valueOf(subtaxitem)));
                rententryentity.set("deductiontype", keys[1]);
                rententryentity.set("taxlimit", keys[0]);
                YhsSjjtData yhsSjjtData = new YhsSjjtData();
                yhsSjjtData.setDetails(YhsAccrualUtils.convert(accountingMap.get(entry.getKey())));
                // Base amount is rounded to 2 decimals, and this rounded value feeds calsource.
                BigDecimal jsje = BigDecimalUtil.setScale(amountList.get(0), 2);
                rententryentity.set("jsje", jsje);
                String hdbl = amountList.get(1);
                // hdbl is stored only when positive, but its raw value is still passed to
                // calculateCalSource.
                if (BigDecimalUtil.toBigDecimal(hdbl).compareTo(BigDecimal.ZERO) > 0) {
                    rententryentity.set("hdbl", BigDecimalUtil.setScale(hdbl, 2));
                }

                BigDecimal calsource = YhsAccrualUtils.calculateCalSource(jsje, BigDecimalUtil.toBigDecimal(hdbl));
                rententryentity.set("calsource", calsource);
                rententryentity.set("taxrate", amountList.get(3));
                BigDecimal ynse = YhsAccrualUtils.calculateYnse(calsource, BigDecimalUtil.toBigDecimal(amountList.get(3)));
                rententryentity.set("ynse", ynse);

                // The relief rate is recomputed here from the deductiontype key segment, not from
                // the rule's deduction code object.
                BigDecimal jmrate = DiscountHelper.calculateDiscountRate(deductiontype, isXxwlqy);
                BigDecimal jmse = YhsAccrualUtils.calculateJmse(ynse, jmrate);
                rententryentity.set("jmse", jmse);

                // jtynse is derived from ynse and jmse, with zero as the third operand.
                BigDecimal jtynse = YhsAccrualUtils.calculateJtynse(ynse, jmse, BigDecimal.ZERO);
                rententryentity.set("jtynse", jtynse);

                // details_tag holds the JSON of the grouped saved records converted for this key;
                // every organisation row of the key carries the same list.
                rententryentity.set("details_tag", JsonUtil.toJson(yhsSjjtData));
            }
        }
    }
}
