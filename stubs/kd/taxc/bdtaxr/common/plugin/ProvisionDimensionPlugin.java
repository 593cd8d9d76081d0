// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.plugin;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;

/**
 * Shows the provision dimension fields of a bill as the org's provision share plan of the tax
 * category (today) asks: "accountorg" when the plan provisions by dimension and its dimensions
 * contain accountorg; "bizdimensiontype"/"bizdimensionname" when they contain businessdimension.
 * Runs after binding and when "org" changes.
 */
public abstract class ProvisionDimensionPlugin extends AbstractFormPlugin implements ProvisionDimension {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshDimensionFields();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("org".equals(e.getProperty().getName())) {
            refreshDimensionFields();
        }
    }

    private void refreshDimensionFields() {
        Object org = getModel().getValue("org");
        boolean isDim = false;
        String dimension = "";
        if (org instanceof DynamicObject) {
            Date today = new Date();
            DynamicObjectCollection plans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                    Collections.singletonList(((DynamicObject) org).getLong("id")), getBaseTaxCategory(),
                    AccrualConstant.TAXSYSTEM_CHINA, today, today).getData();
            if (plans != null && !plans.isEmpty()) {
                isDim = plans.get(0).getBoolean("ruleentity.rule.isdimprovision");
                String text = plans.get(0).getString("ruleentity.rule.provisiondimension");
                dimension = text == null ? "" : text;
            }
        }
        getView().setVisible(isDim && dimension.contains("accountorg"), "accountorg");
        getView().setVisible(isDim && dimension.contains("businessdimension"), "bizdimensiontype", "bizdimensionname");
    }
}
