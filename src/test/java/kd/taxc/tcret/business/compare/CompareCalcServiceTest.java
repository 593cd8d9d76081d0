/*
 * Checks compare sheets, which set accrued tax against declared or paid tax per tax item and tax
 * period. Before each test it clears MemStore and seeds a tax organisation linked to an account
 * organisation by a default relation. The expected accountorg on every stamp-tax row is that
 * account organisation. Each test saves accrual drafts, saves the paid or declared side, then runs
 * the compare service chosen by the sheet's drafttype. It asserts jtse, sbse and btse on each row.
 */
package kd.taxc.tcret.business.compare;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.business.accrual.AccrualTestData.date;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.tcret.business.accrual.AccrualTestData;

public class CompareCalcServiceTest {

    private long org;
    /**
     * Account organisation that the default relation maps the tax organisation to.
     */
    private long acc;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        acc = save("bos_org", "number", "A1").getLong("id");
        save("bdtaxr_org_relation", "taxorg", org, "accountorg", acc, "isdefault", true);
    }

    /**
     * Saves one stamp-tax draft. The rows argument is read in triples of taxitem, taxlimit and
     * jtynse text, so its length must be a multiple of three or the loop indexes past the end.
     */
    private void accrual(String status, String q, String z, Object... rows) {
        DynamicObject draft = create("tcret_yhs_acccrual", "org", org, "taxtype", BaseTaxCategory.YHS, "billstatus", status,
                "skssqq", date(q), "skssqz", date(z));
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject row = draft.getDynamicObjectCollection("entryentity").addNew();
            row.set("taxitem", rows[i]);
            row.set("taxlimit", rows[i + 1]);
            row.set("jtynse", new BigDecimal((String) rows[i + 2]));
        }
        SaveServiceHelper.save(new DynamicObject[]{draft});
    }

    @Test
    public void stampSheetSetsAccrualsAgainstPayments() {
        accrual("C", "2023-01-01", "2023-01-31", "T1", "season", "100", "T2", "single", "30");
        // T1 also appears here with taxlimit month; no T1#month key is expected, so this row does
        // not form a compare row.
        accrual("C", "2023-02-01", "2023-02-28", "T1", "season", "50", "T1", "month", "7");
        // Draft with billstatus A; its 999 does not appear in any expected amount.
        accrual("A", "2023-03-01", "2023-03-31", "T1", "season", "999");
        // Payment record for the quarter: 160 on T1 and 10 on T3, an item with no accrual.
        DynamicObject pay = create("bdtaxr_pay_record", "org", org, "taxtype", "yhs",
                "skssqq", date("2023-01-01"), "skssqz", date("2023-03-31"));
        pay.getDynamicObjectCollection("entryentity").addNew().set("taxitem", "T1");
        pay.getDynamicObjectCollection("entryentity").get(0).set("yjjemx", new BigDecimal("160"));
        pay.getDynamicObjectCollection("entryentity").addNew().set("taxitem", "T3");
        pay.getDynamicObjectCollection("entryentity").get(1).set("yjjemx", new BigDecimal("10"));
        SaveServiceHelper.save(new DynamicObject[]{pay});
        save("tcret_compare_list", "org", org, "drafttype", "yhs_bd", "frequency", "season",
                "skssqq", date("2023-01-01"), "skssqz", date("2023-03-31"));

        // The sheet is read back through CompareServiceHelper rather than built here, so the saved
        // list record must match organisation, drafttype and dates.
        DynamicObject sheet = CompareServiceHelper.queryCompareDraft(org, "yhs_bd", date("2023-01-01"), date("2023-03-31"));
        CompareCalcServiceFactory.getService(sheet.getString("drafttype")).doCalcCompareDetails(sheet);

        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : sheet.getDynamicObjectCollection("entryentity")) {
            rows.put(row.getString("taxitem") + "#" + row.getString("taxlimit"), row);
            assertEquals(acc, row.getLong("accountorg.id"));
        }
        assertEquals(3, rows.size());
        // btse = sbse − jtse in each case: 160 − 150 = 10 for T1, 0 − 30 = −30 for T2 and 10 − 0 =
        // 10 for T3.
        assertAmounts(rows.get("T1#season"), "150", "160", "10");
        assertAmounts(rows.get("T2#single"), "30", "0", "-30");
        assertAmounts(rows.get("T3#season"), "0", "10", "10");
    }

    @Test
    public void landTaxSheetSetsAccrualsAgainstTheDeclaredReport() {
        landSheet(false);
    }

    @Test
    public void landTaxSheetByBusinessDimensionTakesTheDimensionOfTheDeclaredLand() {
        // Provision plan for land tax, half-yearly, switched to provision by business dimension
        // before landSheet runs.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(AccrualTestData.plan(org, BaseTaxCategory.CZTDSYS, "halfyear", "1"), "itp_proviston_plan");
        rule.set("isdimprovision", true);
        rule.set("provisiondimension", "businessdimension");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        assertEquals("D1", landSheet(true).getString("bizdimensionid"));
    }

    /**
     * Builds the land-tax case and returns its single compare row, so the caller can assert extra
     * fields. byDimension controls whether the accrual rows carry a business-dimension name.
     */
    private DynamicObject landSheet(boolean byDimension) {
        // The plot carries dimension id D1, the value the dimension test expects on the row.
        long land = save("tdm_tds_basic_info", "name", "Plot", "bizdimensionname", "N", "bizdimensionid", "D1").getLong("id");
        // Two quarterly accruals of 1000 and 800 for the same plot give the expected jtse of 1800.
        for (String[] d : new String[][]{{"2023-01-01", "2023-03-31", "1000"}, {"2023-04-01", "2023-06-30", "800"}}) {
            DynamicObject draft = create("tcret_fcs_accrual_draft", "org", org, "taxtype", BaseTaxCategory.CZTDSYS, "billstatus", "C",
                    "skssqq", date(d[0]), "skssqz", date(d[1]));
            DynamicObject row = draft.getDynamicObjectCollection("entryentity").addNew();
            row.set("taxitem", "lv1");
            row.set("taxlimit", "halfyear");
            row.set("taxsourceid", land);
            row.set("jtynse", new BigDecimal(d[2]));
            row.set("bizdimensionname", byDimension ? "N" : null);
            SaveServiceHelper.save(new DynamicObject[]{draft});
        }
        // Declared report whose entry covers the half year for cztdsys; the sum rows below point
        // to it by sbbid.
        DynamicObject report = create("tcret_query_report", "org", org, "declarestatus", "declared");
        DynamicObject period = report.getDynamicObjectCollection("entryentity").addNew();
        period.set("startdate", date("2023-01-01"));
        period.set("enddate", date("2023-06-30"));
        period.set("taxtype", "cztdsys");
        SaveServiceHelper.save(new DynamicObject[]{report});
        // Two declared sum rows for the plot, one with isxgm false and one with isxgm true.
        // Together they give the expected sbse of 1850.
        for (Object[] d : new Object[][]{{false, "2000", "100"}, {true, "0", "50"}}) {
            save("tcret_pbt_tds_sum", "sbbid", report.getLong("id"), "sourceid", land, "landlevel", "lv1", "taxlimit", "halfyear",
                    "skssqq", date("2023-01-01"), "skssqz", date("2023-06-30"), "isxgm", d[0],
                    "currentpayable", new BigDecimal((String) d[1]), "currentjmamount", new BigDecimal((String) d[2]));
        }
        DynamicObject sheet = create("tcret_compare_list", "org", org, "drafttype", "cztdsys_bd", "frequency", "halfyear",
                "skssqq", date("2023-01-01"), "skssqz", date("2023-06-30"));

        CompareCalcServiceFactory.getService("cztdsys_bd").doCalcCompareDetails(sheet);

        assertEquals(1, sheet.getDynamicObjectCollection("entryentity").size());
        DynamicObject row = sheet.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("lv1", row.getString("taxitem"));
        assertEquals("Plot", row.getString("projectname"));
        assertEquals(land, row.getLong("landnumber.id"));
        // btse 50 = 1850 − 1800.
        assertAmounts(row, "1800", "1850", "50");
        return row;
    }

    /**
     * Compares with compareTo, so 1800 and 1800.00 count as equal.
     */
    private static void assertAmounts(DynamicObject row, String jtse, String sbse, String btse) {
        assertEquals(0, new BigDecimal(jtse).compareTo(row.getBigDecimal("jtse")));
        assertEquals(0, new BigDecimal(sbse).compareTo(row.getBigDecimal("sbse")));
        assertEquals(0, new BigDecimal(btse).compareTo(row.getBigDecimal("btse")));
    }
}
