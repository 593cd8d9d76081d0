/*
 * Checks each saved tax source record and records at most one fatal error per record, moving to
 * the next record as soon as one is added. A record whose org fails the tax main lookup is
 * rejected first. "aqsb" records then need a tax item effective in their period and must not
 * duplicate another record's combination. "acsb" records need a voucher date matching the period
 * start and a positive amount. Any record that gets past these checks may still fail the sub-item
 * rule for item "02001".
 */
package kd.taxc.tcret.opplugin.taxsource.yhs.validate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * 印花税税源保存校验器
 */
public class YhsTaxSourceSaveValidator extends AbstractValidator {

    private static final String ORG = "org";
    private static final String TAXITEM = "taxitem";
    private static final String SUBTAXITEM = "subtaxitem";
    private static final String DECLARETYPE = "declaretype";
    private static final String DEDUCTIONCODE = "deductioncode";
    private static final String TAXATION = "taxation";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String CALCTAXAMOUNT = "calctaxamount";
    private static final String VOUCHERDATE = "voucherdate";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject org = dynamicObject.getDynamicObject(ORG);

            // Org availability is checked before any field is read, so a failing org yields only
            // this message.
            if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()){
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "YhsTaxSourceSaveValidator_0",
                        "taxc-tcret"));
                continue;
            }
            String declaretype = dynamicObject.getString(DECLARETYPE);
            DynamicObject taxitem = dynamicObject.getDynamicObject(TAXITEM);
            DynamicObject subtaxitem = dynamicObject.getDynamicObject(SUBTAXITEM);
            String taxation = dynamicObject.getString(TAXATION);
            DynamicObject deductioncode = dynamicObject.getDynamicObject(DEDUCTIONCODE);
            BigDecimal calctaxamount = dynamicObject.getBigDecimal(CALCTAXAMOUNT);
            Date voucherdate = dynamicObject.getDate(VOUCHERDATE);
            Date skssqq = dynamicObject.getDate(SKSSQQ);
            Date skssqz = dynamicObject.getDate(SKSSQZ);

            // 1.按期申报时,所属期起止时间需要对应存在印花税税种，同一所属期起止时间、税目、子目、征收方式和减免政策的唯一性
            if (StringUtil.equals("aqsb", declaretype)) {
                // With no tax item or a missing period date, neither the existence check nor the
                // uniqueness check runs for an "aqsb" record.
                if (taxitem != null && skssqq != null && skssqz != null) {
                    boolean existTaxitem = YhsUtils.isExistTaxItem(taxitem, org, skssqq, skssqz);
                    if (!existTaxitem) {
                        String msg = String.format(ResManager.loadKDString("印花税税种卡片中不存在当前属期生效的%s数据，请修改税目等相关信息。", "YhsTaxSourceSaveValidator_1",
                                "taxc-tcret"), taxitem.getLocaleString("name").getLocaleValue());
                        this.addFatalErrorMessage(dataEntity, msg);
                        continue;
                    }
                    DynamicObject checkUniqueness = YhsTaxSourceServiceHelper.isCheckUniqueness(taxitem, org, subtaxitem, skssqq, skssqz, taxation, deductioncode);
                    // A match carrying the saved record's own id is the record being re-saved, so
                    // only a different id counts as a duplicate.
                    if (checkUniqueness != null && checkUniqueness.getLong("id") != dynamicObject.getLong("id")) {
                        String msg = String.format(ResManager.loadKDString("保存失败，相同税期、税目、子目、征收方式和减免政策只允许存在一条税源数据。", "YhsTaxSourceSaveValidator_2",
                                "taxc-tcret"), taxitem.getLocaleString("name").getLocaleValue());
                        this.addFatalErrorMessage(dataEntity, msg);
                        continue;
                    }
                }
            }
            // 2. 按次申报时，应税凭证书立日期需要与所属期保持一致，计税金额必须大于0
            else if (StringUtil.equals("acsb", declaretype)) {
                // The two dates are compared as DateUtils.format strings, so values that format
                // identically are treated as the same day.
                if (!Objects.equals(DateUtils.format(skssqq), DateUtils.format(voucherdate))) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("按次申报的税源数据的应税凭证书立日期需要与所属税期保持一致，请修改。",
                            "YhsTaxSourceSaveValidator_3", "taxc-tcret"));
                    continue;
                }
                // compareTo <= 0 refuses both zero and negatives, e.g. 0 fails while 0.01 passes.
                if (calctaxamount.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("按次申报时，计税金额必须大于0，请修改。", "YhsTaxSourceSaveValidator_4", "taxc-tcret"));
                    continue;
                }
            }
            // 3.所属期起始日期不早于新版本日期时，产权转移书据的子目必填
            if (taxitem != null && skssqq != null && taxitem.getString("number").equals("02001")
                    && skssqq.compareTo(Objects.requireNonNull(YhsUtils.YHS_NEW_VERSION_DATE)) >= 0
                    && subtaxitem == null) {
                // This rule sits outside the declaretype branches, so it applies to "aqsb", "acsb"
                // and any other type alike. It only fires when skssqq is set and falls on or after
                // YHS_NEW_VERSION_DATE.
                String msg = ResManager.loadKDString("产权转移书据的子目不能为空，请按要求填写“子目”。", "YhsTaxSourceSaveValidator_5", "taxc-tcret");
                this.addFatalErrorMessage(dataEntity, msg);
                continue;
            }
        }
    }

}
