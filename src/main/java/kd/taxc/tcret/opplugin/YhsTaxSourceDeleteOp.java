/*
 * Blocks deletion of tax-source records that a declaration form has locked. Each selected entity
 * is reloaded by its id as tcret_yhs_tax_source_info, and if its sbbid reference is non-empty, a
 * fatal error stops that entity's delete.
 */
package kd.taxc.tcret.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class YhsTaxSourceDeleteOp extends AbstractOperationServicePlugIn {

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                   DynamicObject object = dataEntity.getDataEntity();
                   // One database load per selected entity, so the cost grows with the size of the
                   // selection.
                   DynamicObject entity =  BusinessDataServiceHelper.loadSingle(object.get("id"),"tcret_yhs_tax_source_info");
                  if(EmptyCheckUtils.isNotEmpty(entity.getDynamicObject("sbbid"))){
                      this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("选中的税源被申报表锁定，不可删除。", "YhsTaxSourceDeleteOp_0", "taxc-tcret", new Object[0]));
                  }

                }
            }
        });
    }
}
