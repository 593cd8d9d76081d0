/*
 * Rejects saves of tax account bills whose org fails the tax main lookup, whose entry rows are
 * empty, or whose rows break amount, rate, period or sub-item rules. validate checks the org, then
 * hands check either each row of entryentity or the header itself. The header's org, declaretype
 * and period dates are passed along with each row. check stops at the first rule a row breaks. For
 * "aqsb" it also calls isExistTaxitem, which looks up the org's tax main data and matches a
 * yhsentity row by verification flag, tax item, period validity and, under "hdzs", the rate
 * through hdrateEquals.
 */
package kd.taxc.tcret.opplugin.taxsource.yhs.validate;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.utils.DateCheckUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

public class YhsTaxAccountSaveValidator extends AbstractValidator {

    private static final String ORG = "org";
    private static final String TAXITEM = "taxitem";
    private static final String SUBTAXITEM = "subtaxitem";
    /**
     * Tax item numbers compared in check: a row under either one must carry a whole-number
     * calctaxamount.
     */
    private static final String QLXK = "014";
    private static final String QTZP = "013";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject org = dynamicObject.getDynamicObject(ORG);
            String declaretype = dynamicObject.getString("declaretype");
            Date skssqq = dynamicObject.getDate("skssqq");
            Date skssqz = dynamicObject.getDate("skssqz");

            // An org failing the tax main lookup gets one error, and none of its rows are checked.
            if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()){
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "YhsTaxAccountSaveValidator_0",
                        "taxc-tcret"));
                continue;
            }
            // Rows all report into the same dataEntity, so a bill with several bad rows collects
            // one error per bad row. Without an entryentity property, the header's own fields are
            // checked as a single row.
            if (dynamicObject.containsProperty("entryentity")) {
                DynamicObjectCollection entryentityList = dynamicObject.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(entryentityList)) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("台账信息分录为空，请添加台账信息", "YhsTaxAccountSaveValidator_1",
                            "taxc-tcret"));
                    continue;
                }
                for (DynamicObject object : entryentityList) {
                    check(dataEntity, object, org, declaretype, skssqq, skssqz);
                }
            } else {
                check(dataEntity, dynamicObject, org, declaretype, skssqq, skssqz);
            }
        }
    }

    /**
     * Returns after the first error for the row, so later rules are never reached for a row that
     * already failed.
     */
    private void check(ExtendedDataEntity dataEntity, DynamicObject dynamicObject, DynamicObject org,
                       String declaretype, Date skssqq, Date skssqz) {
        // 判断印花税税目，权利许可以及其他必须整数
        BigDecimal calctaxamount = dynamicObject.getBigDecimal("calctaxamount");
        DynamicObject taxitem = dynamicObject.getDynamicObject(TAXITEM);
        DynamicObject subtaxitem = dynamicObject.getDynamicObject(SUBTAXITEM);
        if (taxitem != null) {
            String number = taxitem.getString("number");
            // Wholeness test: the value is truncated with intValue and compared back. For example,
            // 100.00 becomes 100 and compares equal, so it passes; 100.5 becomes 100 and differs,
            // so it fails.
            if ((StringUtil.equals(QTZP, number) || StringUtil.equals(QLXK, number))
                    && new BigDecimal(calctaxamount.intValue()).compareTo(calctaxamount) != 0) {
                String msg = String.format(
                        ResManager.loadKDString("%s的计税金额的值必须是正整数，请修改。", "YhsTaxAccountSaveValidator_2", "taxc-tcret"),
                        taxitem.getLocaleString("name").getLocaleValue());
                this.addFatalErrorMessage(dataEntity, msg);
                return;
            }
        }
        String taxation = dynamicObject.getString("taxation");
        BigDecimal verifyrate = dynamicObject.getBigDecimal("verifyrate");
        // The range is inclusive at both ends: 0 and 2 pass, while -0.01 and 2.01 fail. Rows whose
        // taxation is not "hdzs" skip this rule.
        if (StringUtil.equals("hdzs", taxation)
                && (verifyrate.compareTo(BigDecimal.ZERO) < 0 || verifyrate.compareTo(new BigDecimal(2)) > 0)) {
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("核定征收时，核定比例必须大于等于0且小于等于2，请修改。",
                    "YhsTaxAccountSaveValidator_3", "taxc-tcret"));
            return;
        }
        if (StringUtil.equals("aqsb", declaretype)) {
            // Under "aqsb" only negatives are refused, so an amount of 0 passes here.
            if (calctaxamount.compareTo(BigDecimal.ZERO) < 0) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("计税金额不可为负数，请修改。", "YhsTaxAccountSaveValidator_4", "taxc-tcret"));
                return;
            }
            // The date check and the tax item lookup run only when both period dates are present.
            // With a missing date, an "aqsb" row goes on to the sub-item rule.
            if (skssqq != null && skssqz != null) {
                try {
                    // A KDBizException from the date check becomes this row's error, carrying its
                    // own message.
                    DateCheckUtils.checkDateThrowException(true, skssqq, skssqz);
                } catch (KDBizException e) {
                    this.addFatalErrorMessage(dataEntity, e.getMessage());
                    return;
                }
                if (taxitem != null) {
                    boolean existTaxitem = isExistTaxitem(taxitem, taxation, verifyrate, org, skssqq, skssqz);
                    if (!existTaxitem) {
                        String msg = String
                                .format(ResManager.loadKDString("当前税款所属期印花税税目信息%s不存在，请先在基础设置进行维护税种信息。",
                                        "YhsTaxAccountSaveValidator_8", "taxc-tcret"), taxitem.getLocaleString("name").getLocaleValue());
                        this.addFatalErrorMessage(dataEntity, msg);
                        return;
                    }
                }
            }
        } else if (StringUtil.equals("acsb", declaretype)
                && BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal("calctaxamount")) >= 0) {
            // ZERO.compareTo(amount) >= 0 holds for 0 and below, so an "acsb" amount of 0 or less
            // fails.
            String msg = ResManager.loadKDString("按次申报时，计税金额必须大于0，请修改", "YhsTaxAccountSaveValidator_9", "taxc-tcret");
            this.addFatalErrorMessage(dataEntity, msg);
            return;
        }
        // Reached by rows of any declaretype that passed the rules above. Item "02001" with a
        // period starting on or after YHS_NEW_VERSION_DATE needs a subtaxitem; earlier periods or
        // a null skssqq skip this rule.
        if (taxitem != null && taxitem.getString("number").equals("02001") && skssqq != null
                && skssqq.compareTo(YhsUtils.YHS_NEW_VERSION_DATE) >= 0 && subtaxitem == null) {
            String msg = ResManager.loadKDString("产权转移书据的子目不能为空，请按要求填写“子目”。", "YhsTaxAccountSaveValidator_10",
                    "taxc-tcret");
            this.addFatalErrorMessage(dataEntity, msg);
            return;
        }
    }

    /**
     * Returns false when the query fails or returns no data. Only the first returned tax main
     * record's yhsentity rows are searched.
     */
    private boolean isExistTaxitem(DynamicObject taxitem, String taxation, BigDecimal verifyrate, DynamicObject org,
                                   Date skssqq, Date skssqz) {
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper
                .queryTaxcMainYhsByOrgId(Collections.singletonList(org.getLong("id")));
        if (taxResult.isSuccess() && !EmptyCheckUtils.isEmpty(taxResult.getData())) {
            DynamicObjectCollection yhsentity = taxResult.getData().get(0)
                    .getDynamicObjectCollection("yhsentity");
            // The period term derived from the two dates is handed to YhsUtils.isValidate for each
            // candidate row.
            String taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
            // isverify is compared with the Boolean for "taxation is hdzs", so rows flagged true
            // match only "hdzs" accounts and rows flagged false match only the others. taxrate.id
            // must equal the chosen tax item's id.
            Optional<DynamicObject> first = yhsentity.stream()
                    .filter(d -> d.get("isverify").equals(StringUtil.equals("hdzs", taxation))
                            && d.getLong("taxrate.id") == taxitem.getLong("id")
                            && YhsUtils.isValidate(d, skssqq, skssqz, null, taxLimit)
                            && hdrateEquals(taxation, verifyrate, d))
                    .findFirst();
            return first.isPresent();
        }
        return false;
    }

    /**
     * Returns true for every non-"hdzs" taxation. For "hdzs", compareTo ignores scale, so an
     * hdrate of 0.5 matches a verifyrate of 0.50.
     */
    private boolean hdrateEquals(String taxation, BigDecimal verifyrate, DynamicObject d) {
        boolean hdzs = StringUtil.equals("hdzs", taxation);
        if (hdzs) {
            return d.getBigDecimal("hdrate").compareTo(verifyrate) == 0;
        } else {
            return true;
        }
    }
}
