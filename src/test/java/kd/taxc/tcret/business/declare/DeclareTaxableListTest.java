/*
 * Checks the rows of the declare taxable list in two ways:
 * DeclareItemServiceHelper.queryDeclareTaxableList for a list of orgs, and each tax's
 * ServiceProvider list service for a map of orgs to flags. Two orgs and two tax offices are seeded
 * fresh for each test. Each returned map is flattened by row into one space-separated string of
 * org, office, category, period, sbbno and declare status. rows then sorts these strings, so the
 * comparisons do not depend on return order.
 */
package kd.taxc.tcret.business.declare;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.CcsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.FcsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.HbsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.QsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsServiceProvider;

public class DeclareTaxableListTest {
    long org1;
    long org2;
    long office1;
    long office2;

    static Date d(String s) {
        return DateUtils.stringToDate(s);
    }

    @Before
    public void seed() {
        MemStore.clear();
        org1 = save("bos_org", "number", "O1").getLong("id");
        org2 = save("bos_org", "number", "O2").getLong("id");
        office1 = save("bastax_taxorgan", "number", "TO1").getLong("id");
        office2 = save("bastax_taxorgan", "number", "TO2").getLong("id");
    }

    /**
     * Null values print as null and dates go through DateUtils.format, so a row with no
     * declaration record ends in "null null".
     */
    static String row(Map<String, Object> m) {
        return m.get("org") + " " + m.get("taxauthority") + " " + m.get("taxcatetory") + " " + DateUtils.format(m.get("skssqq"))
                + " " + DateUtils.format(m.get("skssqz")) + " " + m.get("sbbno") + " " + m.get("declarestatus");
    }

    static List<String> rows(List<Map<String, Object>> list) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> m : list) {
            out.add(row(m));
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Saves a tax-main card for the org with one stamp tax entry effective 2020-01-01, with
     * declare type aqsb and a seasonal period.
     */
    void taxMain(long org, long office) {
        DynamicObject main = create("tctb_tax_main", "orgid", org, "taxorg", org, "status", "C", "enable", "1", "taxoffice", office);
        DynamicObject card = main.getDynamicObjectCollection("yhsentity").addNew();
        card.set("effectivedate", d("2020-01-01"));
        card.set("declaretype", "aqsb");
        card.set("period", "season");
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    /**
     * Saves a declaration header dated 2024-04-02 with one entry for the tax type over the first
     * quarter of 2024; sbbid points at a tcvat_nsrxx record, or is 0 for none.
     */
    void declaration(long org, long office, String taxtype, Long sbbid) {
        DynamicObject main = create("tcret_declare_main", "org", org, "taxauthority", office, "sbbid", sbbid, "declaredate", d("2024-04-02"));
        DynamicObject entry = main.getDynamicObjectCollection("entryentity").addNew();
        entry.set("taxtype", taxtype);
        entry.set("skssqq", d("2024-01-01"));
        entry.set("skssqz", d("2024-03-31"));
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    @Test
    public void refusedOrgsListOnlyZeroDeclareStampTaxMergedWithExistingDeclarations() {
        taxMain(org1, office1);
        taxMain(org2, office2);
        // Only org1 gets the tcret zerodeclare parameter.
        save("bos_appparameter", "appid", "tcret", "org", org1, "zerodeclare", Boolean.TRUE);
        long sbbid = save("tcvat_nsrxx", "billno", "SBB1", "declarestatus", "declared", "paystatus", "paid").getLong("id");
        declaration(org1, office1, "yhsaq", sbbid);
        // org2's declaration has sbbid 0, so its row is expected with sbbno null and status
        // unprepared.
        declaration(org2, office2, "fcscj", 0L);
        // This deed tax register of org2, ending 2024-04-10, does not appear in the expected rows.
        save("tdm_qishui_dj", "enable", "1", "billstatus", "C", "withheld", "0", "org", org2, "taxoffice", office2,
                "enddate", d("2024-04-10"), "sbbid", 0L);

        List<Map<String, Object>> list = DeclareItemServiceHelper.queryDeclareTaxableList(Arrays.asList(org1, org2), d("2024-04-15"));

        // org1's stamp tax row takes the number and status of its linked record. org2 gets no
        // stamp tax row even though its card is identical, and its one row is its existing
        // property tax declaration.
        assertEquals(Arrays.asList(
                org1 + " " + office1 + " " + BaseTaxCategory.YHS + " 2024-01-01 2024-03-31 SBB1 declared",
                org2 + " " + office2 + " " + BaseTaxCategory.FCS + " 2024-01-01 2024-03-31 null unprepared"), rows(list));
        // list is not sorted, so this checks templatetype on the first row as returned.
        assertEquals("ccxws", list.get(0).get("templatetype"));
    }

    @Test
    public void licensedOrgsGetTheRowsOfEachTax() {
        // org1 maps to FALSE and org2 to TRUE; only org1 is expected to get rows.
        Map<Long, Boolean> licensed = new HashMap<>();
        licensed.put(org1, Boolean.FALSE);
        licensed.put(org2, Boolean.TRUE);
        // Both orgs get identical sources: a vehicle with sbqx 4, a land card, an environmental
        // tax card, a deed tax register and a monthly land VAT record.
        for (long org : new long[]{org1, org2}) {
            save("tdm_car_tax_fund_info", "enable", "1", "withheld", "0", "org", org, "taxauthority", office1, "sbqx", "4",
                    "vehicleregdate", d("2020-01-01"));
            save("tdm_tds_basic_info", "org", org, "enable", "1", "taxauthority", office1, "taxtimelimit", "season",
                    "taxtimepoint", "seasonafter", "obtaintime", d("2020-01-01"));
            save("tcret_pollution_basedata", "org", org, "enable", "1", "pfksszgswjg", office1, "startdate", d("2023-01-01"),
                    "enddate", d("2024-12-31"));
            save("tdm_qishui_dj", "enable", "1", "billstatus", "C", "withheld", "0", "org", org, "taxoffice", office1,
                    "enddate", d("2024-04-10"), "sbbid", 0L);
            // Each org gets its own clearing unit under office2, so the TDZZS row reports office2
            // while the other rows report office1.
            long project = save("tdm_tdzzs_clearing_unit", "number", "P1", "taxauthority", office2).getLong("id");
            save("tcvat_nsrxx", "org", org, "taxsourceid", project, "billstatus", "C", "sbbid", 0L, "type", "latwp",
                    "skssqq", d("2024-03-01"), "skssqz", d("2024-03-31"), "taxlimit", "month");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        // Rows from all five providers are pooled, and each provider's list service gets the same
        // flag map and date.
        for (ServiceProvider p : Arrays.asList(new CcsServiceProvider(), new FcsServiceProvider(), new HbsServiceProvider(),
                new QsServiceProvider(), new TdzzsServiceProvider())) {
            list.addAll(p.createDeclareTaxableListService().queryDeclareTaxableList(licensed, d("2024-04-15")));
        }
        String o = org1 + " " + office1 + " ";
        // The vehicle row spans the whole year, the land and environmental rows the first quarter,
        // the deed tax row the single day of its enddate, and the land VAT row the month of its
        // record.
        List<String> expected = new ArrayList<>(Arrays.asList(
                o + BaseTaxCategory.CCS + " 2024-01-01 2024-12-31 null null",
                o + BaseTaxCategory.CZTDSYS + " 2024-01-01 2024-03-31 null null",
                o + BaseTaxCategory.HBS + " 2024-01-01 2024-03-31 null null",
                o + BaseTaxCategory.QS + " 2024-04-10 2024-04-10 null null",
                org1 + " " + office2 + " " + BaseTaxCategory.TDZZS + " 2024-03-01 2024-03-31 null null"));
        Collections.sort(expected);
        assertEquals(expected, rows(list));
    }
}
