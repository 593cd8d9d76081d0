/*
 * Blocks deleting or un-auditing draft bills that a declaration has locked. onPreparePropertys
 * adds the bill number, declaration number and declaration bill status to the loaded fields.
 * onAddValidators registers a validator that reads exactly those fields. That validator adds a
 * fatal error per entity, with a different rule for each of the two operation keys.
 */
package kd.taxc.tcret.opplugin.draft;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.constant.TcretDraftConstant;

/**
 * 中间表单据的操作插件
 */
public class CcxwsDraftOp extends AbstractOperationServicePlugIn implements TcretDraftConstant{


    /**
     * Registers the three fields the validator below reads, so they are present on the data
     * entities when validation runs.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("declarenumber");
        fieldKeys.add("declarebillstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                // Any other operation key than "delete" or "unaudit" passes every entity without a
                // message.
                if("delete".equals(operateKey)){
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObject currentObj = dataEntity.getDataEntity();
                        String declarenumber = currentObj.getString("declarenumber");
                        String number = currentObj.getString("billno");
                        // A null or empty declaration number counts as not locked. The error names
                        // the bill by its billno.
                        if(StringUtil.isNotBlank(declarenumber)){
                            this.addFatalErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("单据%s已被申报表锁定，不可删除。", "CcxwsDraftOp_0", "taxc-tcret"), number));
                        }
                    }
                }
                // Un-audit looks only at the declaration bill status. A status of null or anything
                // other than "B" or "C" passes, even when a declaration number is set.
                if("unaudit".equals(operateKey)){
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObject currentObj = dataEntity.getDataEntity();
                        String declarenumber = currentObj.getString("declarenumber");
                        String declarebillstatus = currentObj.getString("declarebillstatus");
                        // 申报表状态为B或C时，单据被锁定
                        if("B".equals(declarebillstatus) || "C".equals(declarebillstatus)){
                            this.addFatalErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("已提交审核申报表编号%s锁定的单据不允许反审核。", "CcxwsDraftOp_1", "taxc-tcret"), declarenumber));
                        }
                    }
                }
            }
        });
    }

}
