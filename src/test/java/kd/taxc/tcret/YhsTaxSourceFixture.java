package kd.taxc.tcret;

import static kd.taxc.tcret.TestData.save;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Stamp tax source seed: an org with its tax org record and audited tax main record holding two
 * periodic stamp tax card rows (items 01001 at 0.3 per mille and 01002 at 0.5 per mille, from
 * 2020 to 2099), a tax office, a full (type 1) and a half (type 2) deduction code.
 */
public class YhsTaxSourceFixture {
    public final long org;
    public final long office;
    public final long item1;
    public final long item2;
    public final long full;
    public final long half;
    public final DynamicObject main;
    private DynamicObject param;

    public YhsTaxSourceFixture(String period) {
        // Empties the store first, so ids kept from an earlier fixture no longer resolve.
        MemStore.clear();
        org = save("bos_org", "number", "O1", "name", "Org One", "enable", "1").getLong("id");
        save("bastax_taxorg", "org", org, "status", "C", "istaxpayer", true);
        office = save("bastax_taxorgan", "number", "TO1", "name", "Office", "enable", "1").getLong("id");
        // Rates are given as per mille text here: "0.3‰" is 0.0003. YhsTestData passes a plain
        // decimal instead.
        item1 = save("tpo_tcsd_taxrateentry", "number", "01001", "name", "Loan", "taxrate", "0.3\u2030").getLong("id");
        item2 = save("tpo_tcsd_taxrateentry", "number", "01002", "name", "Buy", "taxrate", "0.5\u2030").getLong("id");
        full = save("tpo_taxdeduction", "number", "D1", "deductiontype", "1", "taxcategory", BaseTaxCategory.YHS).getLong("id");
        half = save("tpo_taxdeduction", "number", "D2", "deductiontype", "2", "taxcategory", BaseTaxCategory.YHS).getLong("id");
        main = TestData.create("tctb_tax_main", "orgid", org, "taxorg", org, "status", "C", "enable", "1", "taxoffice", office);
        // Both card rows share the declare type aqsb and the period passed to the constructor.
        // They differ only in item.
        for (long item : new long[]{item1, item2}) {
            DynamicObject card = main.getDynamicObjectCollection("yhsentity").addNew();
            card.set("taxrate", item);
            card.set("declaretype", "aqsb");
            card.set("period", period);
            card.set("isverify", false);
            card.set("hdrate", BigDecimal.ZERO);
            card.set("effectivedate", date("2020-01-01"));
            card.set("expirydate", date("2099-12-31"));
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    /** Turns the org's stamp tax zero-declare parameter on or off. */
    public void zeroDeclare(boolean on) {
        // Created once and then reused, so repeated calls update one parameter record instead of
        // adding another.
        param = param == null ? TestData.create("bos_appparameter", "appid", "tcret", "org", org) : param;
        param.set("zerodeclare", on);
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    /** A new (unsaved) tax source of the org, item and period: taxation aqhz, amount 1000, voucher date = end. */
    public DynamicObject source(long item, String declaretype, String q, String z) {
        // The voucher date equals the period end. A source dated outside its own period needs
        // voucherdate set afterwards.
        return TestData.create("tcret_yhs_tax_source_info", "org", org, "taxitem", item, "declaretype", declaretype,
                "taxation", "aqhz", "skssqq", date(q), "skssqz", date(z), "voucherdate", date(z),
                "calctaxamount", new BigDecimal("1000"), "taxoffice", office);
    }

    /** Runs the save operation of the tax source entity on the records. */
    public static OperationResult saveOp(DynamicObject... sources) {
        // Unlike the seeds stored through SaveServiceHelper, this runs the entity's save
        // operation. Its result can show a refusal.
        return OperationServiceHelper.executeOperate("save", "tcret_yhs_tax_source_info", sources, OperateOption.create());
    }

    public static Date date(String text) {
        return DateUtils.stringToDate(text);
    }
}
