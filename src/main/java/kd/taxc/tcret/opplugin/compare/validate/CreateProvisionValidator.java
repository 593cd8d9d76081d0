/*
 * Checks records before provision documents are generated from them. Before the loop, one query
 * reads the tax types of the enabled itp_proviston_item rows whose ids appear in CompareListEnum's
 * list. Each entity is then tested in turn: a record that already has generatebusinessdoc set, a
 * record whose billstatus is not "C", or a record whose tax type is not among the enabled ones
 * gets a fatal error. The branches exclude each other, so a record gets at most one error.
 */
package kd.taxc.tcret.opplugin.compare.validate;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcret.common.enums.CompareListEnum;

public class CreateProvisionValidator extends AbstractValidator {

    private static final String ITP_PROVISTON_ITEM = "itp_proviston_item";
    @Override
    public void validate() {

        // One query for all entities keeps the database cost fixed however many records are
        // selected.
        List<Long> allProvistonItems = CompareListEnum.getAllProvistonItems();
        QFilter idFilter = new QFilter("id", "in", allProvistonItems);
        QFilter enableFilter = new QFilter("enable", "=", true);
        DynamicObjectCollection enableItems = QueryServiceHelper.query(ITP_PROVISTON_ITEM, "taxtype", new QFilter[]{idFilter, enableFilter});
        // Duplicate tax types are harmless here because the list is used only for membership
        // checks.
        List<Long> enableTaxTypes = enableItems.stream().map(d -> d.getLong("taxtype")).collect(Collectors.toList());


        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            boolean generatebusinessdoc = entity.getBoolean("generatebusinessdoc");
            if (generatebusinessdoc) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("该底稿已生成计提单", "CreateProvisionValidator_0", "taxc-tcret", new Object[0]));
            } else {
                String billStatus = entity.getString("billstatus");
                // The comparison ignores case, so "c" also passes; the declare list operations
                // compare with a plain equals.
                if (!"C".equalsIgnoreCase(billStatus)) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("仅允许已审核的底稿生成计提单", "CreateProvisionValidator_1", "taxc-tcret", new Object[0]));
                    continue; // 如果单据状态不是已审核，则跳过后续校验
                }
                // The taxtype reference is dereferenced directly, so it must be set on every
                // audited record that reaches this line.
                long taxtypeId = entity.getDynamicObject("taxtype").getLong("id");
                if (!enableTaxTypes.contains(taxtypeId)) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("计提事项未启用", "CreateProvisionValidator_2", "taxc-tcret", new Object[0]));
                }
            }
        }
    }
}
