/*
 * Builds tax source detail records for each row of a rule, then one summary account record per
 * combination of accounting org and business dimension. Each rule row drives a grouped query of
 * business data, and each returned row becomes a detail. The details are then grouped, and each
 * summary's amount is the sum of its group's details. Details and summaries from one call share a
 * serial number, and both are appended to the caller's lists.
 */
package kd.taxc.tcret.business.account.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.account.service.YhsTaxAccountDataService;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;

public class DimensionYhsTaxAccountDataServiceImpl implements YhsTaxAccountDataService {
    private static final String TCRET_YSH_TAX_SOURCE_DE = "tcret_ysh_tax_source_de";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";

    @Override
    public void calculateTaxAccount(Map<String, Map<String, Object>> errorMap,
                                    Map<String, String> dataMap,
                                    List<DynamicObject> summaryList,
                                    List<DynamicObject> accountDetailList,
                                    EngineModel engineModel,
                                    DynamicObject rule,
                                    String sourceDetailEntity,
                                    DynamicObject yhsCardItem,
                                    Long baseTaxId) {
        // One serial number for the whole call links every detail and summary created below.
        String serialNo = UUID.randomUUID();
        String orgId = engineModel.getOrgId();
        Date skssqq = DateUtils.stringToDate(engineModel.getStartDate());
        Date skssqz = DateUtils.stringToDate(engineModel.getEndDate());
        // Rule rows come from the entryentity collection; an empty collection yields no details
        // and no summaries, so neither list grows.
        DynamicObjectCollection ruleSettingList = rule.getDynamicObjectCollection("entryentity");

        // Holds only this call's details, so the grouping below ignores anything the caller
        // already had in accountDetailList.
        List<DynamicObject> templist = new ArrayList<>();
        //遍历执行规则，执行数据取数和分组
        for (DynamicObject ruleSetting : ruleSettingList) {
            long dataSourceId = ruleSetting.getLong("table.id");
            String conditionJson = ruleSetting.getString("conditionjson");
            String advancedConfJson = ruleSetting.getString("advancedconfjson");
            String amountFieldEntity = ruleSetting.getDynamicObject("amountfield").getString("fieldsubname");
            String amountFieldNum = ruleSetting.getDynamicObject("amountfield").getString("fieldname");
            //按规则查询分组业务数据
            List<Map<String, Object>> list = TaxcCustomSourceDataServiceHelper.queryGroupBizData(
                    Long.parseLong(orgId),
                    skssqq, skssqz, dataSourceId,
                    amountFieldNum, amountFieldEntity, conditionJson, advancedConfJson, DeclareTaxType.YHS.getBaseTaxId());
            if (EmptyCheckUtils.isNotEmpty(list)) {
                for (Map<String, Object> amountMap : list) {
                    DynamicObject accountDetail = YhsAccountServiceHelper.createAccountDetailDynamicObject(TCRET_YSH_TAX_SOURCE_DE, amountMap, serialNo, engineModel, skssqq, skssqz, rule, ruleSetting);
                    accountDetailList.add(accountDetail);
                    templist.add(accountDetail);
                }
            }

        }
        //按核算组织和核算维度分组
        Map<String, List<DynamicObject>> groupedAccountDetail = templist.stream().collect(Collectors.groupingBy(d -> d.getLong("accountorg") + "_" + d.get("bizdimensionid")));
        // Keys join accountorg and bizdimensionid with an underscore, e.g. org 100 and dimension 7
        // give "100_7", and a null dimension gives "100_null". The map from groupingBy has no
        // defined order, so summaries are appended in an order unrelated to the query order.
        for (Map.Entry<String, List<DynamicObject>> entry : groupedAccountDetail.entrySet()) {
            List<DynamicObject> accountDetails = entry.getValue();
            // The summary amount is the group total, e.g. details of 40 and 60 give 100.
            BigDecimal calctaxamount = BigDecimalUtil.sumDynamicObjectAmount(accountDetails, "amount");
            DynamicObject summary = YhsAccountServiceHelper.createTaxAccountDynamicObject(engineModel, rule, yhsCardItem, serialNo, calctaxamount);
            if(EmptyCheckUtils.isNotEmpty(accountDetails)){
                // The grouping key guarantees that every detail in the group shares accountorg and
                // bizdimensionid; dimension type and name are taken from the first detail as they
                // stand.
                DynamicObject accountDetail = accountDetails.get(0);
                summary.set("accountorg", accountDetail.get("accountorg"));
                summary.set("bizdimensiontype", accountDetail.get("bizdimensiontype"));
                summary.set("bizdimensionname", accountDetail.get("bizdimensionname"));
                summary.set("bizdimensionid", accountDetail.get("bizdimensionid"));
            }
            summaryList.add(summary);
        }
    }
}
