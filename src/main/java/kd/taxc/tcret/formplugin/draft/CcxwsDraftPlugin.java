/*
 * Reports the tax category from the entity name and chooses the declaration tax type and the list
 * of fields to copy. calcDraftDetails hands that type and field list to the base implementation.
 * setValue keeps the base behaviour for every type that does not start with ccs and fills
 * vehicle/vessel rows itself.
 */
package kd.taxc.tcret.formplugin.draft;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.tcret.business.draft.DraftServiceHelpler;
import kd.taxc.tcret.common.enums.CcsTypeEnum;
import kd.taxc.tcret.common.enums.TcretDraftEnum;

/**
 * 计税底稿表单插件：房产税（从价、从租）、城镇土地使用税、车船税底稿共用
 */
public class CcxwsDraftPlugin extends AbstractDraftPlugin {

    /**
     * 各底稿从引擎明细带到分录的字段（车船税明细的应纳税额、减免税额、税种在 setValue 中换名）
     */
    private static final String FCSCJ_FIELDS = "sourceid,name,assertvalue,rentalvalue,taxbasis,taxrate,taxratio,skssqq,skssqz,currentpayable,currentjmamount";
    private static final String FCSCZ_FIELDS = "sourceid,name,currental,taxrate,skssqq,skssqz,currentpayable,currentjmamount";
    private static final String TDS_FIELDS = "sourceid,name,occupylandarea,landlevel,taxstandard,taxbasis,skssqq,skssqz,currentpayable,currentjmamount";
    private static final String CCS_FIELDS = "sourceid,ccsbdm,ccpzdm,cclx,cczcrq,zxrq,skssqq,skssqz,taxbasis,taxrate";

    @Override
    public Long getBaseTaxCategory() {
        // Any other entity, including both property drafts, is treated as property tax.
        String entityName = this.getEntityName();
        if ("tcret_cztds_taxdraft".equals(entityName)) {
            return BaseTaxCategory.CZTDSYS;
        }
        if ("tcret_ccs_taxdraft".equals(entityName)) {
            return BaseTaxCategory.CCS;
        }
        return BaseTaxCategory.FCS;
    }

    /**
     * 按底稿实体取申报项目税种（车船税取车辆，按 ccs 前缀含船舶）和带出字段
     */
    @Override
    public void calcDraftDetails(DynamicObject draftObj, DynamicObject taxorg, Long taxofficeId, Date collectionDate) {
        // The first TcretDraftEnum whose draft entity matches decides the type; when none matches,
        // nothing is collected.
        for (TcretDraftEnum draftEnum : TcretDraftEnum.values()) {
            if (draftEnum.getDraft().equals(this.getEntityName())) {
                String type = draftEnum.getType();
                // Any ccs type gets CCS_FIELDS, fcscj and fcscz get their own lists, and every
                // other type falls to the land-use list.
                String fields = type.startsWith("ccs") ? CCS_FIELDS : "fcscj".equals(type) ? FCSCJ_FIELDS
                        : "fcscz".equals(type) ? FCSCZ_FIELDS : TDS_FIELDS;
                calcDraftDetails(draftObj, taxorg, taxofficeId, collectionDate, type, fields);
                return;
            }
        }
    }

    /**
     * 车船税引擎明细的 sourceid 是台账 id：按台账的核算组织过滤，应纳税额、减免税额、税种换为底稿字段
     */
    @Override
    protected void setValue(DynamicObjectCollection detailList, Long accountOrgId, List<DynamicObject> sourceDetailList,
                            String selectField, String taxtype) {
        if (!taxtype.startsWith("ccs")) {
            super.setValue(detailList, accountOrgId, sourceDetailList, selectField, taxtype);
            return;
        }
        DynamicObject currency = DraftServiceHelpler.getCurrency();
        for (DynamicObject row : sourceDetailList) {
            String rowType = row.getString("taytype");
            // The ledger is loaded by sourceid from the source entity of the row's own type, so
            // vehicle and vessel rows can share one list.
            DynamicObject ledger = BusinessDataServiceHelper.loadSingle(row.get("sourceid"),
                    CcsTypeEnum.getByTaxType(rowType).getSourceEntity());
            // A row is skipped when its ledger is gone or belongs to another accounting
            // organization.
            if (ledger == null || !accountOrgId.equals(ledger.getLong("accountorg.id"))) {
                continue;
            }
            DynamicObject detail = detailList.addNew();
            for (String field : selectField.split(",")) {
                detail.set(field, row.get(field));
            }
            // Source rows carry the type as taytype and the amounts as ynse and jmse, so they are
            // copied into the draft's field names here.
            detail.set("taxtype", rowType);
            detail.set("currentpayable", row.getBigDecimal("ynse"));
            detail.set("currentjmamount", row.getBigDecimal("jmse"));
            detail.set("currency", currency);
            detail.set("paidtaxes", BigDecimal.ZERO);
            // Tax still owed is tax minus relief, for example 500 - 120 = 380, with paid tax set
            // to zero. A null ynse or jmse throws here.
            detail.set("ybtse", row.getBigDecimal("ynse").subtract(row.getBigDecimal("jmse")));
        }
    }
}
