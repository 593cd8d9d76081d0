// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.opplugin.validator;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;

/**
 * On save of a tax source record: when the org's provision share plan of the tax category (for the
 * record's skssqq..skssqz, else today) provisions by dimension, the dimensions it names must be
 * filled: "accountorg" for accountorg, "bizdimensionid" for businessdimension.
 */
public class SourceInfoDimensionSaveValidator extends AbstractValidator {
    private final Long taxCategoryId;

    public SourceInfoDimensionSaveValidator(Long taxCategoryId) {
        this.taxCategoryId = taxCategoryId;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extended : getDataEntities()) {
            DynamicObject bill = extended.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            Date start = bill.containsProperty("skssqq") && bill.getDate("skssqq") != null ? bill.getDate("skssqq") : new Date();
            Date end = bill.containsProperty("skssqz") && bill.getDate("skssqz") != null ? bill.getDate("skssqz") : start;
            DynamicObjectCollection plans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                    Collections.singletonList(org.getLong("id")), taxCategoryId, AccrualConstant.TAXSYSTEM_CHINA, start, end).getData();
            if (plans == null || plans.isEmpty() || !plans.get(0).getBoolean("ruleentity.rule.isdimprovision")) {
                continue;
            }
            String dimension = plans.get(0).getString("ruleentity.rule.provisiondimension");
            dimension = dimension == null ? "" : dimension;
            if (dimension.contains("accountorg") && bill.get("accountorg") == null) {
                addErrorMessage(extended, "The accounting org is required by the provision share plan.");
            }
            Object bizId = bill.get("bizdimensionid");
            if (dimension.contains("businessdimension") && (bizId == null || "".equals(bizId) || "0".equals(String.valueOf(bizId)))) {
                addErrorMessage(extended, "The business dimension is required by the provision share plan.");
            }
        }
    }
}
