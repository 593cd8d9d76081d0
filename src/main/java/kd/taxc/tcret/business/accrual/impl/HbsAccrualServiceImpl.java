/*
 * Builds the environmental tax accrual draft and fills its detail lines from three source tables
 * for the draft's org and month range. The tables are air and water pollution, solid waste and
 * noise. Pollution rows are first narrowed by HbsUtils. Each kept source row becomes one appended
 * detail line with month, tax item, base, rate and tax amounts. When the org's dimension type is
 * "dimension", addDimensionData also copies project and accounting or business dimension data,
 * governed by the first provision share plan found. The draft header's jtynsesum is set last, from
 * every line in entryentity.
 */
package kd.taxc.tcret.business.accrual.impl;

import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcret.business.accrual.AccrualCalcDtoBuilder;
import kd.taxc.tcret.business.accrual.AccrualCalcService;
import kd.taxc.tcret.business.dimension.ProvisionDimensionHelper;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.common.utils.DynamicUtils;
import kd.taxc.tcret.common.utils.HbsUtils;

public class HbsAccrualServiceImpl implements AccrualCalcService {
    /**
     * Each select list aliases its own columns to the shared names number, projectname, accountorg
     * and bizdimension*, so addDimensionData can read a row from any of the three sources with the
     * same keys.
     */
    private final static String SELECT_FIELDS_AIR_WATER = "id,number,name as projectname,month,wrwmc,wrwzszm,wrwdls,dwse,jmse,ynse,wrwlb.number,swrzl.number,wrwmc.id,number1.accountorg as accountorg,number1.bizdimensiontype as bizdimensiontype,number1.bizdimensionname as bizdimensionname,number1.bizdimensionid as bizdimensionid";
    private final static String SELECT_FIELDS_SOLID_WASTE = "id,number,pfkname as projectname,month,wrwmc,wrwzszm,wrwpfl,dwse,jmse,ynse,pollutiondataid.accountorg as accountorg,pollutiondataid.bizdimensiontype as bizdimensiontype,pollutiondataid.bizdimensionname as bizdimensionname,pollutiondataid.bizdimensionid as bizdimensionid";
    /**
     * Noise amounts are read from the record's entryentity fields and aliased to sm, jsyj, sl and
     * ynse, which the noise loop below reads by those names.
     */
    private final static String SELECT_FIELDS_NOISE = "id,sourcenumber.number as number,sourcenumber.name as projectname,month,entryentity.sm as sm,entryentity.jsyj as jsyj,entryentity.dwse as sl,entryentity.ynse as ynse,sourcenumber.accountorg as accountorg,sourcenumber.bizdimensiontype as bizdimensiontype,sourcenumber.bizdimensionname as bizdimensionname,sourcenumber.bizdimensionid as bizdimensionid";

    @Override
    public DynamicObject doCalAccrualInfo(AccrualCalcDto accrualCalcDto) {
        // The draft is created by the shared builder under the entity name
        // tcret_hbs_accrual_draft.
        return AccrualCalcDtoBuilder.doInitAccrualObj(accrualCalcDto,"tcret_hbs_accrual_draft");
    }

    @Override
    public DynamicObjectCollection doCalcAccrualDetails(DynamicObject accrualDraftObj) {
        DynamicObjectCollection detailList = accrualDraftObj.getDynamicObjectCollection("entryentity");
        // The entry type's properties are passed to DynamicUtils.setDynamicObject, which uses them
        // to build the accorg and bizdimensiontype values set on detail lines.
        DataEntityPropertyCollection properties = detailList.getDynamicObjectType().getProperties();
        long orgId = accrualDraftObj.getDynamicObject("org").getLong("id");
        // Only the exact value "dimension" turns on addDimensionData in the three loops below; any
        // other type leaves dimension fields unset.
        String type = ProvisionDimensionHelper.getDimensionType(String.valueOf(orgId), DeclareTaxType.HBS.getBaseTaxId(), accrualDraftObj.getDate("skssqq"), accrualDraftObj.getDate("skssqz"));
        DynamicObjectCollection provisionSharePlans = (DynamicObjectCollection) ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId), DeclareTaxType.HBS.getBaseTaxId(), AccrualConstant.TAXSYSTEM_CHINA, accrualDraftObj.getDate("skssqq"), accrualDraftObj.getDate("skssqz")).getData();
        // Only the first share plan returned for the org, tax and period is used; with none,
        // provisionPlan is null and addDimensionData falls back to the draft's accountorg.
        DynamicObject provisionPlan = provisionSharePlans.stream().findFirst().orElse(null);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Both bounds are inclusive, so a source month equal to skssqq or skssqz is included.
        QFilter dateFilter = new QFilter("month", ">=", accrualDraftObj.getDate("skssqq"))
                .and(new QFilter("month", "<=", accrualDraftObj.getDate("skssqz")));
        // Sorting by month keeps the lines from each source in month order, but the three sources
        // are appended one after another rather than merged by month.
        DynamicObjectCollection tdmPollutionAirWater = QueryServiceHelper.query("tdm_pollution_air_water", SELECT_FIELDS_AIR_WATER, new QFilter[]{orgFilter, dateFilter}, "month");
        // Only air and water rows whose id is in the list returned by HbsUtils become detail
        // lines.
        List<Long> filterIds = HbsUtils.filterPollutionAirWater(tdmPollutionAirWater);
        tdmPollutionAirWater.stream().filter(source -> filterIds.contains(source.getLong("id"))).forEach(source -> {
            DynamicObject detail = detailList.addNew();
            detail.set("taxmonth", source.get("month"));
            detail.set("taxitem", HbsUtils.doQueryTaxItem(source.getLong("wrwzszm"), source.getLong("wrwmc")));
            // calsource and hbssl are rounded to two places half up, e.g. 12.345 becomes 12.35.
            detail.set("calsource", source.getBigDecimal("wrwdls").setScale(2, RoundingMode.HALF_UP));
            detail.set("hbssl", source.getBigDecimal("dwse").setScale(2, RoundingMode.HALF_UP));
            detail.set("ynse", source.get("ynse"));
            detail.set("jmse", source.get("jmse"));
            // jtynse is computed from the values just stored on the line, e.g. ynse 100.005 minus
            // jmse 20 gives 80.005, rounded half up to 80.01.
            detail.set("jtynse", detail.getBigDecimal("ynse").subtract(detail.getBigDecimal("jmse")).setScale(2, RoundingMode.HALF_UP));
            if ("dimension".equals(type)) {
                addDimensionData(accrualDraftObj, properties, provisionPlan, detail, source);
            }
        });
        // Solid waste rows are not filtered, and their base comes from wrwpfl instead of wrwdls.
        DynamicObjectCollection tdmSolidWasteInfo = QueryServiceHelper.query("tdm_solid_waste_info", SELECT_FIELDS_SOLID_WASTE, new QFilter[]{orgFilter, dateFilter}, "month");
        tdmSolidWasteInfo.forEach(source -> {
            DynamicObject detail = detailList.addNew();
            detail.set("taxmonth", source.get("month"));
            detail.set("taxitem", HbsUtils.doQueryTaxItem(source.getLong("wrwzszm"), source.getLong("wrwmc")));
            detail.set("calsource", source.getBigDecimal("wrwpfl").setScale(2, RoundingMode.HALF_UP));
            detail.set("hbssl", source.getBigDecimal("dwse").setScale(2, RoundingMode.HALF_UP));
            detail.set("ynse", source.get("ynse"));
            detail.set("jmse", source.get("jmse"));
            detail.set("jtynse", detail.getBigDecimal("ynse").subtract(detail.getBigDecimal("jmse")).setScale(2, RoundingMode.HALF_UP));
            if ("dimension".equals(type)) {
                addDimensionData(accrualDraftObj, properties, provisionPlan, detail, source);
            }
        });

        DynamicObjectCollection noiseInfoList = QueryServiceHelper.query("tdm_noise_info", SELECT_FIELDS_NOISE, new QFilter[]{orgFilter, dateFilter}, "month");
        noiseInfoList.forEach(noise -> {
            DynamicObject detail = detailList.addNew();
            detail.set("taxmonth", noise.get("month"));
            // For noise, the tax item is the entry's sm value as read, not a HbsUtils lookup.
            detail.set("taxitem", noise.get("sm"));
            detail.set("calsource", noise.getBigDecimal("jsyj").setScale(2, RoundingMode.HALF_UP));
            detail.set("hbssl", noise.getBigDecimal("sl").setScale(2, RoundingMode.HALF_UP));
            detail.set("ynse", noise.get("ynse"));
            detail.set("jtynse", detail.getBigDecimal("ynse").subtract(detail.getBigDecimal("jmse")).setScale(2, RoundingMode.HALF_UP));
            if ("dimension".equals(type)) {
                addDimensionData(accrualDraftObj, properties, provisionPlan, detail, noise);
            }
        });
        // The total is set only after all three sources are appended, so it covers every line in
        // entryentity.
        accrualDraftObj.set("jtynsesum", doSumJtynse(detailList));
        return detailList;
    }

    /**
     * 补充维度相关信息
     */
    private void addDimensionData(DynamicObject accrualDraftObj, DataEntityPropertyCollection properties, DynamicObject provisionPlan, DynamicObject detail, DynamicObject source) {
        // Without a share plan, only accorg is filled; itemno and projectname stay unset.
        if (EmptyCheckUtils.isNotEmpty(provisionPlan)) {
            detail.set("itemno", source.get("number"));
            detail.set("projectname", source.get("projectname"));
            boolean isdimprovision = provisionPlan.getBoolean("ruleentity.rule.isdimprovision");
            String provisiondimension = provisionPlan.getString("ruleentity.rule.provisiondimension");
            // The source row's accounting org is used only when the plan rule enables dimension
            // provision, its provisiondimension text contains "accountorg", and the row's
            // accountorg is nonzero; a zero id falls back to the draft's accountorg.
            if (isdimprovision && provisiondimension.contains("accountorg")&&source.getLong("accountorg")!=0L) {
                detail.set("accorg", DynamicUtils.setDynamicObject(properties, "accorg", source.get("accountorg")));
            } else {
                detail.set("accorg", accrualDraftObj.get("accountorg"));
            }
            // This is a substring test on the rule's provisiondimension text; when it fails, the
            // three business dimension fields are left unset on the line.
            if (isdimprovision && provisiondimension.contains("businessdimension")) {
                //业务维度信息
                detail.set("bizdimensiontype", DynamicUtils.setDynamicObject(properties, "bizdimensiontype", source.get("bizdimensiontype")));
                detail.set("bizdimensionname", source.get("bizdimensionname"));
                detail.set("bizdimensionid", source.get("bizdimensionid"));
            }
        } else {
            detail.set("accorg", accrualDraftObj.get("accountorg"));
        }
    }

}
