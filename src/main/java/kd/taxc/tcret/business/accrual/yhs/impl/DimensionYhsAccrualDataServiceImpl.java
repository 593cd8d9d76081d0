/*
 * Builds accrual detail rows per rule data source and collapses them into summary entries keyed by
 * accounting organization, business dimension, tax item, sub tax item, deduction type and tax
 * period limit. getYhsRules queries grouped business amounts for each rule's data-source entries,
 * creates and saves one tcret_yhs_sjjt_detail object per returned amount row, and sums amount
 * lists per key into a shared map. setDetail then turns each map entry into a new row of
 * detailList, computes the tax figures from the summed amounts, and attaches the matching detail
 * objects as JSON. Both methods build the key the same way and must stay in step.
 */
package kd.taxc.tcret.business.accrual.yhs.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.DiscountHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.dto.YhsSjjtData;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.utils.DynamicUtils;
import kd.taxc.tcret.common.utils.YhsAccrualUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

public class DimensionYhsAccrualDataServiceImpl extends AbstractYhsAccrualDataServiceImpl {

    /**
     * Key separator; keys are split back on it by position, so no key part may contain it.
     */
    private static final String SPLIT = "#";

    @Override
    protected void setAccrualDetailList(DynamicObjectCollection detailList, EngineModel engineModel,
                                        List<DynamicObject> rules, List<Long> fitTaxItem) {
        Map<String, List<String>> allCollectMap = new HashMap<>();
        // With no rules, detailList is left untouched and nothing is saved.
        if(EmptyCheckUtils.isNotEmpty(rules)){
            long orgId = Long.parseLong(engineModel.getOrgId());
            String isXxwlqy = (String) engineModel.getCustomValue("isxxwlqy");
            // The organization's yhs entity rows are loaded once and reused for every rule's ratio
            // and period lookup.
            List<DynamicObject> yhsEntityList = YhsUtils.queryYhsEntityList(orgId);
            // 按规则查询业务数据，生成并保存计提明细
            List<DynamicObject> accountDetailList = getYhsRules(engineModel,yhsEntityList,allCollectMap,fitTaxItem,rules);
            //设置计提金额 分录
            setDetail(allCollectMap,detailList,accountDetailList,isXxwlqy);
        }
    }

    /**
     * 根据规则的数据源配置生成计提明细，并按维度汇总金额
     */
    private List<DynamicObject> getYhsRules(EngineModel engineModel,List<DynamicObject> yhsEntityList,
                                                      Map<String, List<String>> allCollectMap, List<Long> fitTaxItem, List<DynamicObject> rules) {
        Date skssqq = DateUtils.stringToDate2(engineModel.getStartDate());
        Date skssqz = DateUtils.stringToDate2(engineModel.getEndDate());
        String isXxwlqy = (String) engineModel.getCustomValue("isxxwlqy");
        List<DynamicObject> accountDetailList = new ArrayList<>();
        // One serial number per call is passed to every detail created in this run.
        String serialNo = UUID.randomUUID();
        for (DynamicObject rule : rules){
            String taxitem = rule.getDynamicObject("taxitem").getString("name");
            //兼容规则使用旧版不带税目税率逻辑
            String subtaxitemid = "0";
            // The rate starts as the tax item's rate; subtaxitemid stays "0" unless a sub tax item
            // applies, which later parses to id 0 in setDetail.
            String rate = rule.getDynamicObject("taxitem").getString("taxrate");
            DataEntityPropertyCollection properties = rule.getDynamicObjectType().getProperties();
            // Rule types without a subtaxitem property keep the tax item's rate.
            if(properties.get("subtaxitem") != null){
                //有子税目时使用子税目税率
                DynamicObject subtaxitem = rule.getDynamicObject("subtaxitem");
                if(null != subtaxitem){
                    // A sub tax item applies only when the period end is after beginDate; its id
                    // is then used even if its value is empty, in which case the tax item's rate
                    // is kept.
                    if(skssqz.after(beginDate)){
                        String value = subtaxitem.getString("value");
                        if(!StringUtils.isEmpty(value)){
                            rate = value;
                        }
                        subtaxitemid = subtaxitem.getString("id");
                    }
                }
            }
            // The per-mille sign is stripped, so a rate of "0.3‰" is passed on as "0.3".
            String taxrate = rate.replace("‰","");
            //减免比例
            DynamicObject deductioncode = rule.getDynamicObject("deductioncode");
            BigDecimal jmrate = DiscountHelper.calculateDiscountRate(deductioncode, isXxwlqy);
            //规则数据源分录
            DynamicObjectCollection ruleSettingList = rule.getDynamicObjectCollection("entryentity");
            // For tax items not in fitTaxItem only sources on tcret_yhs_tax_source_info are kept;
            // removeIf changes the loaded rule's own collection.
            if(!fitTaxItem.contains(rule.getLong("taxitem.id"))){
                //非适用税目只保留中立区台账数据源
                ruleSettingList.removeIf(d->!"tcret_yhs_tax_source_info".equals(d.getDynamicObject("table").getString("entityname")));
            }
            if(EmptyCheckUtils.isEmpty(ruleSettingList)){
                continue;
            }
            for(DynamicObject ruleSetting : ruleSettingList){
                long dataSourceId = ruleSetting.getLong("table.id");
                //查询条件
                String conditionJson = ruleSetting.getString("conditionjson");
                //高级设置
                String advancedConfJson = ruleSetting.getString("advancedconfjson");
                //金额字段
                String amountFieldEntity = ruleSetting.getDynamicObject("amountfield").getString("fieldsubname");
                String amountFieldNum = ruleSetting.getDynamicObject("amountfield").getString("fieldname");
                //核定比例
                BigDecimal hdRate = YhsAccrualUtils.findHdRateInYhsEntitys(yhsEntityList, taxitem, skssqq, skssqz,ruleSetting.getDynamicObject("table"));
                //计税比例
                BigDecimal jsbl = null;
                // Only gjqs sources carry a jsbl value; for others null is passed to
                // getAmountList.
                String datatype = ruleSetting.getString("datatype");
                if("gjqs".equals(datatype)){
                    jsbl = ruleSetting.getBigDecimal("jsbl");
                }
                String entityname = ruleSetting.getDynamicObject("table").getString("entityname");
                //追加默认查询条件
                conditionJson = QFilterBuilder.addDefaultQFilters(conditionJson,rule,entityname);
                // Each map returned here becomes one saved detail object and one contribution to
                // its key's summed amounts.
                List<Map<String, Object>> list = TaxcCustomSourceDataServiceHelper.queryGroupBizData(Long.parseLong(engineModel.getOrgId()), skssqq, skssqz, dataSourceId, amountFieldNum
                        , amountFieldEntity, conditionJson, advancedConfJson, DeclareTaxType.YHS.getBaseTaxId());
                if(EmptyCheckUtils.isNotEmpty(list)){
                    for(Map<String, Object> amountMap : list){
                        DynamicObject accountDetail = YhsAccountServiceHelper.createAccountDetailDynamicObject("tcret_yhs_sjjt_detail", amountMap, serialNo, engineModel,skssqq,skssqz,rule,ruleSetting);
                        //税目
                        accountDetail.set("taxitem",taxitem);
                        //子税目ID
                        accountDetail.set("subtaxitem",subtaxitemid);
                        //减免性质代码
                        String deductiontype = deductioncode != null?deductioncode.getString("deductiontype"):"";
                        accountDetail.set("deductiontype",deductiontype);
                        // The tax period limit depends on the rule's declare type as well as the
                        // tax item and period.
                        String declaretype = rule.getString("declaretype");
                        String taxlimit = YhsAccrualUtils.findPeriodInYhsEntitys(yhsEntityList,taxitem,skssqq,skssqz,declaretype);
                        accountDetail.set("taxlimit",taxlimit);
                        accountDetailList.add(accountDetail);
                        //构建汇总key
                        Object accountorg = amountMap.get("accountorg") != null?amountMap.get("accountorg"):0L;
                        Object bizdimensiontype = amountMap.get("bizdimensiontype") != null?amountMap.get("bizdimensiontype"):"";
                        Object bizdimensionname = amountMap.get("bizdimensionname") != null?amountMap.get("bizdimensionname"):"";
                        Object bizdimensionid = amountMap.get("bizdimensionid") != null?amountMap.get("bizdimensionid"):"";
                        // Example: organization 1001, dimension type T, name N, id 7, tax item A,
                        // no sub tax item, empty deduction type and limit L gives
                        // "1001#T#N#7#A#0##L".
                        String allCollectMapKey = accountorg
                                + SPLIT + bizdimensiontype + SPLIT + bizdimensionname + SPLIT + bizdimensionid
                                + SPLIT + taxitem + SPLIT + subtaxitemid + SPLIT + deductiontype + SPLIT + taxlimit;
                        //中立区台账数据单独汇总
                        if ("tcret_yhs_tax_source_info".equals(entityname)){
                            // Ledger-source amounts get their own key, so they are never summed
                            // with other sources for the same dimensions.
                            allCollectMapKey = allCollectMapKey+SPLIT+"tcret_yhs_tax_source_info";
                        }
                        // Amounts for the same key are summed with addAmountsIntoTargetList, which
                        // keeps the first list's ratio and rate positions, so differing rates
                        // under one key are not combined.
                        List<String> currentAmountList = YhsAccrualUtils.getAmountList(accountDetail.getBigDecimal("amount"), hdRate, jsbl, taxrate, jmrate);
                        if (allCollectMap.containsKey(allCollectMapKey)) {
                            allCollectMap.put(allCollectMapKey, addAmountsIntoTargetList(allCollectMap.get(allCollectMapKey),
                                    currentAmountList));
                        } else {
                            allCollectMap.put(allCollectMapKey, currentAmountList);
                        }

                    }
                }
            }

        }
        // All details from every rule are saved in one call after the loops, so nothing is saved
        // if an exception stops the run earlier.
        SaveServiceHelper.save(accountDetailList.toArray(new DynamicObject[0]));
        return accountDetailList;
    }

    /**
     * Each summary key becomes exactly one new detailList row; detail objects are matched to it by
     * rebuilding the same key from their saved fields.
     */
    private void setDetail(Map<String, List<String>> allCollectMap, DynamicObjectCollection detailList, List<DynamicObject> accountDetailList , String isXxwlqy){
        Map<String, List<DynamicObject>> accountingMap =accountDetailList.stream().collect(Collectors.groupingBy(d->{
            String accountorg = d.getString("accountorg");
            String bizdimensiontype = d.getString("bizdimensiontype");
            String bizdimensionname = d.getString("bizdimensionname");
            String bizdimensionid = d.getString("bizdimensionid");
            String taxitem1 = d.getString("taxitem");
            String subtaxitemid = d.getString("subtaxitem");
            String deductiontype1 = d.getString("deductiontype");
            String taxlimit = d.getString("taxlimit");
            String allCollectMapKey = accountorg
                    + SPLIT + bizdimensiontype + SPLIT + bizdimensionname + SPLIT + bizdimensionid
                    + SPLIT + taxitem1 + SPLIT + subtaxitemid + SPLIT + deductiontype1+ SPLIT + taxlimit;
            // Reads the entity name through the detail's table reference, matching the suffix test
            // in getYhsRules.
            if ("tcret_yhs_tax_source_info".equals(d.getDynamicObject("table").getString("entityname"))){
                allCollectMapKey = allCollectMapKey+SPLIT+"tcret_yhs_tax_source_info";
            }
            return allCollectMapKey;
        }));
        //设置计提分录的值
        DataEntityPropertyCollection properties = detailList.getDynamicObjectType().getProperties();
        for (Map.Entry<String, List<String>> entry : allCollectMap.entrySet()) {
            String key = entry.getKey();
            List<String> amountList = entry.getValue();
            // Positions 0 to 7 follow the key layout from getYhsRules; a ledger key's ninth part
            // is not read.
            String[] keys = key.split(SPLIT);
            DynamicObject rententryentity = detailList.addNew();
            // accorg, bizdimensiontype and subtaxitem are set as referenced objects built from the
            // row type's properties; the others are stored as plain strings.
            rententryentity.set("accorg", DynamicUtils.setDynamicObject(properties, "accorg", Long.valueOf(keys[0])));
            rententryentity.set("bizdimensiontype",DynamicUtils.setDynamicObject(properties,"bizdimensiontype",keys[1]));
            rententryentity.set("bizdimensionname",keys[2]);
            rententryentity.set("bizdimensionid",keys[3]);
            String taxitem = keys[4];
            rententryentity.set("taxitem", taxitem);
            rententryentity.set("subtaxitem", DynamicUtils.setDynamicObject(properties,"subtaxitem", Long.valueOf(keys[5])));
            String deductiontype = keys[6];
            rententryentity.set("deductiontype", deductiontype);
            rententryentity.set("taxlimit", keys[7]);
            //明细数据序列化后保存到details_tag字段
            YhsSjjtData yhsSjjtData = new YhsSjjtData();
            yhsSjjtData.setDetails(YhsAccrualUtils.convert(accountingMap.get(entry.getKey())));
            //金额列表：0 计税金额，1 核定比例，3 税率
            BigDecimal jsje = BigDecimalUtil.setScale(amountList.get(0),2);
            // The summed taxable amount is rounded to 2 decimals before it feeds the further
            // calculations.
            rententryentity.set("jsje", jsje);
            //核定比例大于0时才设置
            String hdbl = amountList.get(1);
            // A zero or negative ratio leaves hdbl unset, but it is still passed to
            // calculateCalSource.
            if(BigDecimalUtil.toBigDecimal(hdbl).compareTo(BigDecimal.ZERO) > 0){
                rententryentity.set("hdbl", BigDecimalUtil.setScale(hdbl,2));
            }
            //折算计税基数
            BigDecimal calsource = YhsAccrualUtils.calculateCalSource(jsje, BigDecimalUtil.toBigDecimal(hdbl));
            // The rate stored is the string at position 3 of the summed list, which carries no
            // per-mille sign.
            rententryentity.set("calsource", calsource);
            rententryentity.set("taxrate",amountList.get(3));
            //应纳税额
            BigDecimal ynse = YhsAccrualUtils.calculateYnse(calsource,BigDecimalUtil.toBigDecimal(amountList.get(3)));
            rententryentity.set("ynse", ynse);
            //减免税额
            BigDecimal jmrate = DiscountHelper.calculateDiscountRate(deductiontype, isXxwlqy);
            // The discount rate is recomputed here from the deduction type string in the key, with
            // the same isXxwlqy flag used in getYhsRules.
            BigDecimal jmse = YhsAccrualUtils.calculateJmse(ynse,jmrate);
            rententryentity.set("jmse", jmse);
            //计提应纳税额
            BigDecimal jtynse = YhsAccrualUtils.calculateJtynse(ynse, jmse, BigDecimal.ZERO);
            // The third argument is fixed at zero here.
            rententryentity.set("jtynse", jtynse);
            rententryentity.set("details_tag", JsonUtil.toJson(yhsSjjtData));
        }

    }
}
