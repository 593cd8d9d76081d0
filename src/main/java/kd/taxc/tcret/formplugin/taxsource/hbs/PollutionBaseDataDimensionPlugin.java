/*
 * Ties the inherited provision dimension behaviour to the environmental protection tax by
 * reporting that tax's base tax category.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.plugin.ProvisionDimensionPlugin;

/**
 * 环保税
 */
public class PollutionBaseDataDimensionPlugin extends ProvisionDimensionPlugin {
    @Override
    public Long getBaseTaxCategory() {
        return BaseTaxCategory.HBS;
    }

}
