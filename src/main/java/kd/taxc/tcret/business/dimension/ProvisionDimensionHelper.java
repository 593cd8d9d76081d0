/*
 * Both methods look up the share plans that match one organization, one tax category, the China
 * tax system and a date range, and read only the first match's rule settings. getDimensionType
 * reports whether dimension accounting is on, as "dimension" or "generic". isDimensionByAccountOrg
 * also requires the rule's dimension value to contain "accountorg". The methods share no state,
 * and each call runs its own query.
 */
package kd.taxc.tcret.business.dimension;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * @description：账务核算维度判断
 */
public class ProvisionDimensionHelper {

    /**
     * @description 获取账务核算维度分类
     */
    public static String getDimensionType(String orgId, Long baseTaxId, Date startdate, Date enddate) {
        String type = "generic";// 账务核算维度是否启用,默认否
        // The string id is parsed with Long.parseLong, so a null or non-numeric orgId throws
        // NumberFormatException before any query runs.
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(Long.parseLong(orgId)), baseTaxId, AccrualConstant.TAXSYSTEM_CHINA, startdate, enddate);
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            // Only the first returned plan is read; any other matching plans are ignored.
            DynamicObject object = ((DynamicObjectCollection) result.getData()).get(0);
            boolean isdimprovision = object.getBoolean("ruleentity.rule.isdimprovision");// 是否启用账务核算维度
            if (isdimprovision) {
                type = "dimension";// 账务核算维度
            }
        }
        // Stays "generic" when no plan matches or the first plan's flag is false.
        return type;
    }

    /**
     * @description 校验是否启用账务核算维度且维度包含核算组织
     */
    public static boolean isDimensionByAccountOrg(Long orgId, Long baseTaxId, Date skssqq, Date skssqz) {
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId), baseTaxId, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject object = ((DynamicObjectCollection) result.getData()).get(0);
            boolean isdimprovision = object.getBoolean("ruleentity.rule.isdimprovision");// 是否启用账务核算维度
            String provisiondimension = object.getString("ruleentity.rule.provisiondimension");//账务核算维度
            // contains is a substring test, so any dimension value containing "accountorg"
            // anywhere passes, provided the enable flag is also true.
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
                return true;
            }
        }
        return false;
    }

}
