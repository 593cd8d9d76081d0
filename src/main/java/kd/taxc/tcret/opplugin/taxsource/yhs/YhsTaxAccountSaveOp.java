/*
 * Registers two save validators for this operation: the account-specific
 * YhsTaxAccountSaveValidator first, then the shared SourceInfoDimensionSaveValidator built for the
 * BaseTaxCategory.YHS category.
 */
package kd.taxc.tcret.opplugin.taxsource.yhs;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.opplugin.validator.SourceInfoDimensionSaveValidator;
import kd.taxc.tcret.opplugin.taxsource.yhs.validate.YhsTaxAccountSaveValidator;

public class YhsTaxAccountSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new YhsTaxAccountSaveValidator());
        e.addValidator(new SourceInfoDimensionSaveValidator(BaseTaxCategory.YHS));
    }

}
