/*
 * Validates each imported stamp-tax ledger row before the platform's batch import saves it, and
 * fills in derived fields on rows that pass. save runs validBillData per row; that method gathers
 * every problem for the row into one StringBuilder through errorMsg instead of stopping at the
 * first. Rows with any message are logged as failed and dropped, and only a row with an empty
 * message gets setDefaultData. The other private methods are helpers for dates, numbers and
 * lookups of the org's stamp-tax card.
 */
package kd.taxc.tcret.formplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.utils.YhsUtils;

public class YhsTaxImportPlugin extends BatchImportPlugin {
    /**
     * Tax category value used to filter the deduction-code query in validBillData.
     */
    public static final Long YHS = 8L;
    /**
     * Separator appended after each error, so a failed row's log shows one message per line.
     */
    private static final String tabLine = "\n";


    /**
     * Filters the batch in place, then hands only the surviving rows to the platform save.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> iterator = rowdatas.iterator();

        while (iterator.hasNext()) {
            // A fresh builder per row keeps one row's errors out of the next row's log entry.
            StringBuilder message = new StringBuilder();
            ImportBillData data = iterator.next();
            validBillData(data, message);
            if (StringUtils.isNotBlank(message.toString())) {
                logger.log(data.getStartIndex(), message.toString()).fail();
                // Removing through the iterator, not the list, is what allows deleting while
                // looping without a ConcurrentModificationException.
                iterator.remove();
            }
        }

        return super.save(rowdatas, logger);
    }

    /**
     * Most checks append and continue, so a row reports all its problems at once; setDefaultData
     * runs at the end only when nothing was appended.
     */
    private void validBillData(ImportBillData data, StringBuilder message) {
        JSONObject org = data.getData().getJSONObject("org");
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString("number"));
        // Returns early because every later lookup needs the tax-main record's org id.
        if (!taxResult.isSuccess()) {
            errorMsg(message, taxResult.getMessage());
            return;
        }

        DynamicObject orgObject = taxResult.getData();

        long orgId = orgObject.getDynamicObject("taxorg").getLong("id");
        // A zero-declaration setting for the org fails the row, but the remaining checks still
        // run.
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", orgId);
        if (zeroDeclare) {
            String orgname = OrgUtils.getOrgNameById(orgObject.getDynamicObject("orgid").getString("id"));
            errorMsg(message, String.format(ResManager.loadKDString("%s\u7ec4\u7ec7\u7684\u5370\u82b1\u7a0e\u4e3a\u96f6\u7533\u62a5\uff0c\u4e0d\u80fd\u751f\u6210\u53f0\u8d26", "YhsTaxImportPlugin_0", "taxc-tcret", new Object[0]), orgname));
        }

        JSONObject taxoffice = data.getData().getJSONObject("taxoffice");
        if (taxoffice != null) {
            // Only enabled tax offices count as existing.
            boolean isexist = QueryServiceHelper.exists("bastax_taxorgan", new QFilter[]{new QFilter("number", "=", taxoffice.get("number")).and(new QFilter("enable", "=", "1"))});
            if (!isexist) {
                errorMsg(message, ResManager.loadKDString("\u7a0e\u52a1\u673a\u5173\u4e0d\u5b58\u5728", "YhsTaxImportPlugin_1", "taxc-tcret", new Object[0]));
            }
        }

        String vouchernum = data.getData().getString("vouchernum");
        if (!StringUtils.isNumeric(vouchernum)) {
            errorMsg(message, ResManager.loadKDString("\u5e94\u7a0e\u51ed\u8bc1\u6570\u91cf\uff1a\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u5fc5\u987b\u4e3a\u81ea\u7136\u6570", "YhsTaxImportPlugin_2", "taxc-tcret", new Object[0]));
        }

        String declaretype = data.getData().getString("declaretype");
        if (StringUtil.isBlank(declaretype)) {
            errorMsg(message, ResManager.loadKDString("\u7533\u62a5\u671f\u9650\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a", "YhsTaxImportPlugin_4", "taxc-tcret", new Object[0]));
        }

        JSONObject taxitem = data.getData().getJSONObject("taxitem");
        DynamicObjectCollection yhsEntity = getYhsEntity(orgId);
        // The tax-item card check applies only to the "aqsb" declare type; the first card entry
        // whose tax-rate number equals the imported tax item is taken.
        if (yhsEntity != null && "aqsb".equals(declaretype)) {
            Optional<DynamicObject> exists = yhsEntity.stream().filter(s -> s.getDynamicObject("taxrate").get("number").equals(taxitem.get("number"))).findFirst();
            if (!exists.isPresent()) {
                errorMsg(message, String.format(ResManager.loadKDString("%s\u5728\u5370\u82b1\u7a0e\u7a0e\u79cd\u5361\u7247\u4e2d\u4e0d\u5b58\u5728", "YhsTaxImportPlugin_3", "taxc-tcret", new Object[0]), taxitem.get("number")));
            }
        }

        String skssqq = data.getData().getString("skssqq");
        String skssqz = data.getData().getString("skssqz");

        // checkDate returns null on a blank or unparsable date, which switches off the later range
        // and new-version checks for this row.
        Date startDate = checkDate(skssqq, ResManager.loadKDString("\u7a0e\u6b3e\u6240\u5c5e\u671f\u8d77", "YhsTaxImportPlugin_5", "taxc-tcret", new Object[0]), message);
        Date endDate = checkDate(skssqz, ResManager.loadKDString("\u7a0e\u6b3e\u6240\u5c5e\u671f\u6b62", "YhsTaxImportPlugin_6", "taxc-tcret", new Object[0]), message);

        // Repeats the card lookup; it runs only when both period dates parsed.
        if ("aqsb".equals(declaretype) && startDate != null && endDate != null && yhsEntity != null) {
            Optional<DynamicObject> exists = yhsEntity.stream().filter(s -> s.getDynamicObject("taxrate").get("number").equals(taxitem.get("number"))).findFirst();
            if (exists.isPresent()) {
                DynamicObject object = exists.get();
                boolean include = includeTime(startDate, endDate, (Date) object.get("effectivedate"), (Date) object.get("expirydate"));
                // The card's period value goes to DateUtils.validDateRange with both dates; the
                // row fails if this or includeTime returns false.
                boolean temp = DateUtils.validDateRange(object.get("period").toString(), startDate, endDate);
                if (!include || !temp) {
                    errorMsg(message, String.format(ResManager.loadKDString("\u5f53\u524d\u7a0e\u6b3e\u6240\u5c5e\u671f\u5370\u82b1\u7a0e\u7a0e\u76ee\u4fe1\u606f%s\u4e0d\u5b58\u5728\uff0c\u8bf7\u5148\u5728\u57fa\u7840\u8bbe\u7f6e\u8fdb\u884c\u7ef4\u62a4\u7a0e\u79cd\u4fe1\u606f\u3002", "YhsTaxImportPlugin_7", "taxc-tcret", new Object[0]), ((DynamicObject) object.get("taxrate")).getString("name")));
                }
            }
        }

        JSONObject subtaxitem = data.getData().getJSONObject("subtaxitem");
        if (subtaxitem != null) {
            // Loads every sub-item row with no filter, once per imported row that has a sub-item,
            // and matches the number in memory.
            DynamicObject[] yhssubitementity = BusinessDataServiceHelper.load("tpo_tcsd_bizdef_entry", "id,number,parent", new QFilter[0]);
            if (yhssubitementity != null) {
                Optional<DynamicObject> exists = Arrays.stream(yhssubitementity).filter(s -> s.get("number").equals(subtaxitem.get("number"))).findFirst();
                if (!exists.isPresent()) {
                    errorMsg(message, String.format(ResManager.loadKDString("%s\u5728\u5370\u82b1\u7a0e\u5b50\u76ee\u8868\u4e2d\u4e0d\u5b58\u5728", "YhsTaxImportPlugin_8", "taxc-tcret", new Object[0]), subtaxitem.get("number")));
                } else if (!exists.get().getDynamicObject("parent").get("number").equals(taxitem.get("number"))) {
                    errorMsg(message, String.format(ResManager.loadKDString("\u5b50\u76ee\u4e0e\u7a0e\u76ee\u4e0d\u5339\u914d\uff0c\u5b50\u76ee%1$s\u4e0d\u5c5e\u4e8e\u7a0e\u76ee%2$s", "YhsTaxImportPlugin_9", "taxc-tcret", new Object[0]), subtaxitem.get("number"), taxitem.get("number")));
                }
            }
        } else {
            // Without a sub-item, tax item "02001" is rejected only when the period start falls
            // strictly after YHS_NEW_VERSION_DATE.
            if (startDate != null && YhsUtils.YHS_NEW_VERSION_DATE.compareTo(startDate) < 0) {
                if (taxitem.get("number").equals("02001")) {
                    errorMsg(message, ResManager.loadKDString("\u4ea7\u6743\u8f6c\u79fb\u4e66\u636e\u7684\u5b50\u76ee\u4e0d\u80fd\u4e3a\u7a7a", "YhsTaxImportPlugin_10", "taxc-tcret", new Object[0]));
                }
            }
        }

        String voucherdate = data.getData().getString("voucherdate");
        if (voucherdate != null) {
            checkDate(voucherdate, ResManager.loadKDString("\u5e94\u7a0e\u51ed\u8bc1\u4e66\u7acb\u65e5\u671f", "YhsTaxImportPlugin_11", "taxc-tcret", new Object[0]), message);
        }

        String calctaxamount = data.getData().getString("calctaxamount");
        boolean amountNumeric = checkNumeric(calctaxamount, ResManager.loadKDString("\u8ba1\u7a0e\u91d1\u989d", "YhsTaxImportPlugin_12", "taxc-tcret", new Object[0]), message);

        if ("acsb".equals(declaretype)) {
            // The positive-amount test runs only when checkNumeric passed, so new BigDecimal never
            // sees malformed text; a null amount is rejected here directly.
            if (calctaxamount == null || (amountNumeric && BigDecimal.ZERO.compareTo(new BigDecimal(calctaxamount.replaceAll(",", ""))) >= 0)) {
                errorMsg(message, ResManager.loadKDString("\u6309\u6b21\u7533\u62a5\u65f6\uff0c\u8ba1\u7a0e\u91d1\u989d\u5fc5\u987b\u5927\u4e8e0\uff0c\u8bf7\u4fee\u6539", "YhsTaxImportPlugin_13", "taxc-tcret", new Object[0]));
            }

            // These compare the raw strings, so the same day written two different ways counts as
            // a mismatch.
            if (!Objects.equals(skssqq, voucherdate)) {
                errorMsg(message, ResManager.loadKDString("\u6309\u6b21\u7533\u62a5\u7684\u7a0e\u6e90\u6570\u636e\u7684\u5e94\u7a0e\u51ed\u8bc1\u4e66\u7acb\u65e5\u671f\u9700\u8981\u4e0e\u6240\u5c5e\u7a0e\u671f\u4fdd\u6301\u4e00\u81f4\uff0c\u8bf7\u4fee\u6539", "YhsTaxImportPlugin_14", "taxc-tcret", new Object[0]));
            }

            if (!Objects.equals(skssqq, skssqz)) {
                errorMsg(message, ResManager.loadKDString("\u6309\u6b21\u7533\u62a5\u7684\u7a0e\u6b3e\u6240\u5c5e\u671f\u8d77\u6b62\u9700\u8981\u4fdd\u6301\u4e00\u81f4\uff0c\u8bf7\u4fee\u6539", "YhsTaxImportPlugin_15", "taxc-tcret", new Object[0]));
            }
        }

        JSONObject deductioncode = data.getData().getJSONObject("deductioncode");
        if (deductioncode != null) {
            DynamicObjectCollection deductioncodeentity = QueryServiceHelper.query("tpo_taxdeduction", "id,number,taxcategory", new QFilter[]{new QFilter("taxcategory", "=", YHS)});
            if (deductioncodeentity != null) {
                Optional<DynamicObject> exists = deductioncodeentity.stream().filter(s -> s.get("number").equals(deductioncode.get("number"))).findFirst();
                if (!exists.isPresent()) {
                    errorMsg(message, String.format(ResManager.loadKDString("\u51cf\u514d\u653f\u7b56\u4ee3\u7801%s\u4e0d\u5b58\u5728", "YhsTaxImportPlugin_16", "taxc-tcret", new Object[0]), deductioncode.get("number")));
                }
            }
        }

        // Defaults are written only to rows that will be saved.
        if (StringUtils.isBlank(message.toString())) {
            setDefaultData(data, taxitem, subtaxitem, org, taxoffice, startDate, endDate, orgObject.getDynamicObject("orgid"));
        }
    }

    /**
     * Returns the stamp-tax card entries of the first tax-main record found for the org, or null
     * when none is found; callers then skip every card-based check.
     */
    private static DynamicObjectCollection getYhsEntity(Long orgid) {
        if (orgid == null) {
            return null;
        }
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgid));
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            return taxResult.getData().get(0).getDynamicObjectCollection("yhsentity");
        }
        return null;
    }

    /**
     * A blank value returns null with no error, so optional dates such as voucherdate pass when
     * empty.
     */
    private Date checkDate(String dateStr, String fieldName, StringBuilder message) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }

        // validate the date format
        String format = "yyyy-MM-dd";
        SimpleDateFormat df = new SimpleDateFormat(format);
        // Non-lenient parsing rejects out-of-range parts such as month 13 instead of rolling them
        // into the next year.
        df.setLenient(false);
        Date date;
        try {
            date = df.parse(dateStr);
        } catch (ParseException e) {
            errorMsg(message, String.format(ResManager.loadKDString("%s:\u65e5\u671f\u683c\u5f0f\u9519\u8bef,\u6b63\u786e\u683c\u5f0f\u4e3a: YYYY-MM-DD", "YhsTaxImportPlugin_17", "taxc-tcret", new Object[0]), fieldName));
            return null;
        }
        // check for an invalid Feb 29 in a non-leap year
        checkLeapYear(dateStr, format, fieldName, message);
        return date;
    }

    /**
     * DateTimeFormatter.ofPattern resolves in SMART mode, which turns an invalid day into the
     * month's last valid day, so "2023-02-29" parses as 2023-02-28; the endsWith test on the raw
     * text catches that case.
     */
    private static void checkLeapYear(String dateStr, String format, String fieldName, StringBuilder message) {
        try {
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
            LocalDate localDate = LocalDate.parse(dateStr, dateTimeFormatter);
            // Example: "2024-02-29" passes as a leap year, "2023-02-29" appends the date-format
            // error.
            if (!localDate.isLeapYear() && dateStr.endsWith("-02-29")) {
                errorMsg(message, String.format(ResManager.loadKDString("%s:\u65e5\u671f\u683c\u5f0f\u9519\u8bef,\u6b63\u786e\u683c\u5f0f\u4e3a: YYYY-MM-DD", "YhsTaxImportPlugin_17", "taxc-tcret", new Object[0]), fieldName));
            }
        } catch (Exception e) {
            errorMsg(message, String.format(ResManager.loadKDString("%s:\u65e5\u671f\u683c\u5f0f\u9519\u8bef,\u6b63\u786e\u683c\u5f0f\u4e3a: YYYY-MM-DD", "YhsTaxImportPlugin_17", "taxc-tcret", new Object[0]), fieldName));
        }
    }

    /**
     *
     * @param value value to check
     * @param fieldName name of the field being validated
     */
    private boolean checkNumeric(String value, String fieldName, StringBuilder message) {
        // A missing value counts as valid; the caller decides whether null is allowed.
        if (value == null) {
            return true;
        }
        value = value.replaceAll(",", "");
       // The pattern needs a leading digit, then at most one dot: "1,234.50" becomes "1234.50" and
       // passes, "1." passes, while ".5", "1e5", "12.3.4" and an empty string fail.
       if (!value.matches("^[+-]?\\d+[\\.\\d]?\\d*+$")) {
            errorMsg(message, String.format(ResManager.loadKDString("%s\uff1a\u683c\u5f0f\u4e0d\u6b63\u786e", "YhsTaxImportPlugin_18", "taxc-tcret", new Object[0]), fieldName));
            return false;
        }
        return true;
    }

    /**
     * Checks whether the tax period lies within the tax item's validity range
     *
     * @param effectivestart tax period start
     * @param effectiveend   tax period end
     * @param validfrom      validity start of the tax item
     * @param expired        validity end of the tax item
     * @return true if the period is covered
     */
    private boolean includeTime(Date effectivestart, Date effectiveend, Date validfrom, Date expired) {
        // Each date is turned into text by DateUtils.format and read back with LocalDate.parse,
        // which needs ISO yyyy-MM-dd text.
        LocalDate startDate1 = formatDate(DateUtils.format(effectivestart));
        LocalDate endDate1 = formatDate(DateUtils.format(effectiveend));
        LocalDate startDate2 = formatDate(DateUtils.format(validfrom));
        LocalDate endDate2 = formatDate(DateUtils.format(expired));

        // A missing period start or validity start counts as covered.
        if (Objects.isNull(startDate1) || Objects.isNull(startDate2)) {
            return true;
        }
        if (Objects.isNull(endDate2)) {
            return startDate1.isAfter(startDate2) || startDate1.isEqual(startDate2);
        } else {
            // end dates are compared only when both have values
            if (Objects.isNull(endDate1) && Objects.nonNull(endDate2)) {
                return false;
            }
            // Both bounds are inclusive: period 2024-01-01 to 2024-03-31 fits validity 2023-07-01
            // to 2024-12-31, but fails if validity ends 2024-02-29.
            return (startDate1.isAfter(startDate2) || startDate1.isEqual(startDate2)) && (endDate2.isAfter(endDate1) || endDate1.isEqual(endDate2));
        }
    }

    /**
     * Null or blank text becomes null, which includeTime treats as an open bound.
     */
    private LocalDate formatDate(String date) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        return LocalDate.parse(date);
    }

    /**
     * Called only for rows that passed every check, so the tax item, org and sub-item lookups here
     * are expected to find their records.
     */
    private void setDefaultData(ImportBillData data, JSONObject taxitem, JSONObject subtaxitem, JSONObject org, JSONObject taxoffice, Date startDate, Date endDate, DynamicObject orgId) {
        data.getData().put("datasource", "import");
        // This tax-rate entry supplies the rate for every tax item except "02001" with a sub-item.
        DynamicObject taxitemObject = QueryServiceHelper.queryOne("tpo_tcsd_taxrateentry", "id,taxrate", new QFilter[]{new QFilter("number", "=", taxitem.get("number"))});
        // For taxitem "02001" with a subtaxitem the rate is taken from its "value", not from the tax
        // rate entry. This relies on the subtaxitem check above having passed for this row.
        if (taxitem.get("number").equals("02001") && subtaxitem != null) {
            DynamicObject subtaxitemObject = QueryServiceHelper.queryOne("tpo_tcsd_bizdef_entry", "id,value", new QFilter[]{new QFilter("number", "=", subtaxitem.get("number"))});
            data.getData().put("taxrate", subtaxitemObject.getString("value"));
        } else {
            data.getData().put("taxrate", taxitemObject.getString("taxrate"));
        }
        // The tax limit is set only when both period dates parsed.
        if (startDate != null && endDate != null) {
            data.getData().put("taxlimit", DateUtils.getTaxLimit(startDate, endDate));
        }
        // Looks up the tax-main record again by org number; when it returns no data, paytype stays
        // unset.
        DynamicObject taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString("number")).getData();
        if (taxResult != null) {
            // "bdjn" is chosen when no tax office was imported or the org's configured tax office
            // number equals the imported one; otherwise "ydjn" is chosen.
            if (taxoffice == null || Objects.equals(taxResult.getString("taxoffice.number"), taxoffice.getString("number"))) {
                data.getData().put("paytype", "bdjn");
            } else {
                data.getData().put("paytype", "ydjn");
            }
        }

        String declaretype = data.getData().getString("declaretype");
        // Declare type "acsb" always gets "aqhz" and a zero verify rate; other types take both
        // from the org's tax-item settings.
        if (StringUtil.equals("acsb", declaretype)) {
            data.getData().put("taxation", "aqhz");
            data.getData().put("verifyrate", BigDecimal.ZERO);
        } else {
            // When YhsUtils finds no tax item, neither taxation nor verifyrate is written.
            DynamicObject object = YhsUtils.getTaxItem(orgId, taxitem.getString("number"));
            if (object != null) {
                data.getData().put("taxation", object.getBoolean("isverify") ? "hdzs" : "aqhz");
                data.getData().put("verifyrate", object.getBigDecimal("hdrate"));
            }
        }

    }

    /**
     * Any appended text makes the message non-blank, which is what fails the row in save.
     */
    private static void errorMsg(StringBuilder errors, String msg) {
        errors.append(msg).append(tabLine);
    }
}
