package kd.taxc.tcret;

import static kd.taxc.tcret.TestData.save;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Stamp tax seeds: orgs, tax offices, tax items and the tax main record with its stamp tax card. */
public final class YhsTestData {

    private YhsTestData() {
    }

    public static Date d(String text) {
        return DateUtils.stringToDate(text);
    }

    public static long id(String entity, Object... values) {
        return save(entity, values).getLong("id");
    }

    /** A tax item (tpo_tcsd_taxrateentry) with its rate. */
    public static long item(String number, String rate) {
        // The rate is a plain decimal: "0.0003" stands for 0.3 per mille.
        return id("tpo_tcsd_taxrateentry", "number", number, "name", "item " + number, "taxrate", new BigDecimal(rate));
    }

    /** An audited, usable tax main record of the org with the office; returns it for card rows. */
    public static DynamicObject taxMain(long org, long office) {
        return save("tctb_tax_main", "orgid", org, "taxorg", org, "taxoffice", office, "status", "C", "enable", "1");
    }

    /** Adds a stamp tax card row (the given period and declare type; verified only when hdrate is given) to the tax main record and saves it. */
    public static DynamicObject card(DynamicObject main, long item, String period, String declaretype, String hdrate) {
        DynamicObject row = main.getDynamicObjectCollection("yhsentity").addNew();
        row.set("taxrate", item);
        row.set("period", period);
        row.set("declaretype", declaretype);
        // isverify is true only when an hdrate is given. Without one, hdrate is zero.
        row.set("isverify", hdrate != null);
        row.set("hdrate", hdrate == null ? BigDecimal.ZERO : new BigDecimal(hdrate));
        row.set("effectivedate", d("2020-01-01"));
        row.set("expirydate", d("2099-12-31"));
        // Saves the whole main record on every call, so adding two cards saves it twice.
        SaveServiceHelper.save(new DynamicObject[]{main});
        return row;
    }

    /** A saved data source over tdm_contract: field rows org (org field), bizdate (date field), amount. */
    public static DynamicObject contractSource() {
        DynamicObject source = TestData.create("tctb_custom_datasource", "name", "tdm_contract");
        DynamicObjectCollection fields = source.getDynamicObjectCollection("entryentity");
        fields.addNew().set("fieldname", "org");
        // Row 0 is the org field and row 1 the date field. The flags are the text "true", not
        // booleans.
        fields.get(0).set("orgstate", "true");
        fields.addNew().set("fieldname", "bizdate");
        fields.get(1).set("datastate", "true");
        // The amount field is the third row, which tests pick as entryentity.get(2).
        DynamicObject amount = fields.addNew();
        amount.set("fieldname", "amount");
        amount.set("fieldsubname", "tdm_contract");
        SaveServiceHelper.save(new DynamicObject[]{source});
        return source;
    }
}
