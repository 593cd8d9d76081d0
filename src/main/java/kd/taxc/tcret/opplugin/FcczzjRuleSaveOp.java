/*
 * Adds a save validator that checks each record's org with the tax main-body helper and attaches
 * an error to every record whose check fails. Records without an org pass unchecked.
 */
package kd.taxc.tcret.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class FcczzjRuleSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // dataEntities holds every record in the save batch, and each one is judged on its
                // own.
                for (final ExtendedDataEntity dataEntity : dataEntities) {
                    final DynamicObject rule = dataEntity.getDataEntity();
                    final DynamicObject org = rule.getDynamicObject("org");
                    if (org == null) {
                        continue;
                    }
                    // Any record whose org is not a valid tax main body gets an error;
                    // later records are still checked.
                    if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                        // The text is loaded by key FcczzjRuleSaveOp_0 in taxc-tcret, and the
                        // Chinese literal is its default.
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "FcczzjRuleSaveOp_0", "taxc-tcret"));
                        continue;
                    }
                }
            }
        });
    }
}
