/*
 * Turns a validated AccrualCalcDto into a new accrual draft header of the given entity type, which
 * is not saved here. It copies the org, period, plan and tax fields that the validator filled in,
 * and sets tax system, area group, status and pzhc to constants.
 */
package kd.taxc.tcret.business.accrual;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.tcret.common.entity.AccrualCalcDto;

/**
 * 构建计提底稿dto
 *
 */
public class AccrualCalcDtoBuilder {
    /**
     * 计提单草稿构建
     */
    public static DynamicObject doInitAccrualObj(AccrualCalcDto accrualCalcDto, String entryEntity) {
        //创建草稿对象，设置主表值
        DynamicObject accrualDraftObj = new DynamicObject(EntityMetadataCache.getDataEntityType(entryEntity));
        accrualDraftObj.set("billno", accrualCalcDto.getBillNo());
        // The org is loaded from bos_org by id, which reads the database on every call, while
        // accountorg is set from the raw id.
        accrualDraftObj.set("org", BusinessDataServiceHelper.loadSingle(accrualCalcDto.getOrgId(), "bos_org"));
        accrualDraftObj.set("accountorg", accrualCalcDto.getAccountOrgId());
        accrualDraftObj.set("taxtype", accrualCalcDto.getTaxType());
        accrualDraftObj.set("accrualplan", accrualCalcDto.getAccrualPlan());
        accrualDraftObj.set("accrualdate", accrualCalcDto.getAccrualDate());
        accrualDraftObj.set("skssqq", accrualCalcDto.getSkssqq());
        accrualDraftObj.set("skssqz", accrualCalcDto.getSkssqz());
        accrualDraftObj.set("taxsystem", AccrualConstant.TAXSYSTEM_CHINA);
        accrualDraftObj.set("taxareagroup", AccrualConstant.TAXAREAGROUP_CHINA);
        accrualDraftObj.set("billstatus", "A");
        accrualDraftObj.set("pzhc", "0");
        // drafttype takes templateType, which AccrualRequestValidator sets to the request
        // category.
        accrualDraftObj.set("drafttype", accrualCalcDto.getTemplateType());
        return accrualDraftObj;
    }
}
