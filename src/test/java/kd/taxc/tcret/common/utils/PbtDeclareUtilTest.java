/*
 * Tests the declaration helper PbtDeclareUtil against the in-memory store in three areas: creating
 * a declaration header, running the engines that fill its summary rows, and working out tax
 * periods. Each engine test starts from the rows that seed puts in MemStore. It calls
 * createTcretDeclareMain to get a saved header, then passes items() and the custom map built from
 * that header to runEngine. Rows the engines write are found again through count, by their sbbid
 * and their isxgm flag. getDateMap is checked on its own against one fixed date.
 */
package kd.taxc.tcret.common.utils;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.MemStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class PbtDeclareUtilTest {
    /**
     * Ids of the org and tax office saved by seed; custom passes both on as strings.
     */
    long org;
    long office;

    @Before
    public void seed() {
        // Clears the shared store so that rows left by an earlier test can't change the counts
        // below.
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        office = save("bastax_taxorgan", "number", "TO1").getLong("id");
        // An enabled land record of the org under the seeded tax office, with a season tax limit;
        // the summary-row counts in the tests depend on this seeding.
        save("tdm_tds_basic_info", "org", org, "enable", "1", "taxauthority", office, "number", "L1",
                "taxtimelimit", "season", "taxtimepoint", "seasonafter", "obtaintime", DateUtils.stringToDate("2020-01-01"),
                "landarea", new BigDecimal("1000"), "taxstandard", new BigDecimal("6"));
        long item = save("tpo_tcsd_taxrateentry", "number", "I1").getLong("id");
        // A stamp tax source row for the first quarter of 2024 with declare type aqsb, sbbid 0 and
        // isxgm "0", so it belongs to no header yet.
        save("tcret_yhs_tax_source_info", "declaretype", "aqsb", "org", org, "taxoffice", office, "taxitem", item,
                "skssqq", DateUtils.stringToDate("2024-01-01"), "skssqz", DateUtils.stringToDate("2024-03-31"),
                "ynse", new BigDecimal("100"), "deducttax", BigDecimal.ZERO, "sbbid", 0L, "isxgm", "0");
    }

    /**
     * Builds two new item rows on every call, one for tax type cztdsys and one for yhsaq, both for
     * the first quarter of 2024 with a season limit.
     */
    List<DynamicObject> items() {
        return Arrays.asList(item("cztdsys"), item("yhsaq"));
    }

    static DynamicObject item(String taxtype) {
        return create("tcret_pbt_items", "taxtype", taxtype, "skssqq", DateUtils.stringToDate("2024-01-01"),
                "skssqz", DateUtils.stringToDate("2024-03-31"), "taxlimit", "season");
    }

    /** The custom values that DeclareServiceHelper.generate hands to runEngine. */
    Map<String, Object> custom(DynamicObject main) {
        Map<String, Object> custom = new HashMap<>();
        custom.put("orgid", String.valueOf(org));
        custom.put("taxoffice", String.valueOf(office));
        custom.put("declaremonth", "2024-04-01");
        // sbbid, billno, isxxwlqy and detaildeclare are read from the header as strings, so a test
        // can still override one of them with put before calling runEngine.
        custom.put("sbbid", main.getString("sbbid"));
        custom.put("declarenumber", main.getString("billno"));
        custom.put("isxxwlqy", main.getString("isxxwlqy"));
        custom.put("detaildeclare", main.getString("detaildeclare"));
        return custom;
    }

    /**
     * The flag is compared as text, so a row whose isxgm was never set matches "null", because
     * String.valueOf of a null object gives "null".
     */
    static int count(String entity, long sbbid, String isxgm) {
        int n = 0;
        for (DynamicObject o : MemStore.all(entity)) {
            if (o.getLong("sbbid") == sbbid && isxgm.equals(String.valueOf(o.get("isxgm")))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void headerIsSavedAndEnginesFillItsSummaryRowsOncePerRun() {
        // A tax main with isxxwlqy TRUE and a general taxpayer record for the org, both in place
        // before the header is created.
        save("tctb_tax_main", "orgid", org, "status", "C", "enable", "1", "taxoffice", office, "isxxwlqy", Boolean.TRUE);
        save("bdtaxr_org_change_record", "org", org, "taxpayertype", "ybnsr", "taxstartdate", DateUtils.stringToDate("2020-01-01"));
        DynamicObject main = PbtDeclareUtil.createTcretDeclareMain("2024-04-01", String.valueOf(office), items(), String.valueOf(org), "1");

        List<DynamicObject> headers = MemStore.all("tcret_declare_main_tp");
        assertEquals(1, headers.size());
        DynamicObject header = headers.get(0);
        long sbbid = header.getLong("sbbid");
        assertTrue(sbbid > 0 && !header.getString("billno").isEmpty());
        // The Boolean TRUE stored on the tax main reads back from the header as the string "true".
        assertEquals("true", header.getString("isxxwlqy"));
        DynamicObjectCollection entries = header.getDynamicObjectCollection("entryentity");
        // Entries keep the order of items(), and the yhsaq item appears under the brief "yhs".
        assertEquals(Arrays.asList("cztdsys", "yhs"), Arrays.asList(entries.get(0).getString("taxtypebrief"), entries.get(1).getString("taxtypebrief")));

        // Two runs with the same input must still leave one row of each kind, so a later run
        // replaces the rows of that sbbid instead of adding to them.
        for (int run = 0; run < 2; run++) {
            PbtDeclareUtil.runEngine(items(), custom(main));
            assertEquals(1, count("tcret_pbt_tds_sum_tp", sbbid, "null"));
            assertEquals(1, count("tcret_pbt_tds_sum_tp", sbbid, "1"));
            assertEquals(1, count("tcret_yhs_tax_source_info_tp", sbbid, "0"));
            assertEquals(1, count("tcret_yhs_tax_source_info_tp", sbbid, "1"));
        }
        header = MemStore.all("tcret_declare_main_tp").get(0);
        // After the runs the header holds status "2" and declare status editing, and it keeps its
        // two entries.
        assertEquals("2", header.getString("status"));
        assertEquals("editing", header.getString("declarestatus"));
        assertEquals("true", header.getString("isxxwlqy"));
        assertEquals(2, header.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void declaringNotSmallProfitDropsThatReliefAndAnEmptyRunOnlyClears() {
        save("tctb_tax_main", "orgid", org, "status", "C", "enable", "1", "taxoffice", office, "isxxwlqy", Boolean.TRUE);
        save("bdtaxr_org_change_record", "org", org, "taxpayertype", "ybnsr", "taxstartdate", DateUtils.stringToDate("2020-01-01"));
        DynamicObject main = PbtDeclareUtil.createTcretDeclareMain("2024-04-01", String.valueOf(office), items(), String.valueOf(org), "1");
        Map<String, Object> custom = custom(main);
        // Only the relief flag changes from the header's value; with "false", neither entity gets
        // a row flagged isxgm "1".
        custom.put("isxxwlqy", "false");
        PbtDeclareUtil.runEngine(items(), custom);
        long sbbid = main.getLong("sbbid");
        assertEquals(1, count("tcret_pbt_tds_sum_tp", sbbid, "null"));
        assertEquals(0, count("tcret_pbt_tds_sum_tp", sbbid, "1") + count("tcret_yhs_tax_source_info_tp", sbbid, "1"));

        // An empty item list removes every summary row in the store, while the header keeps its
        // two entries.
        PbtDeclareUtil.runEngine(new ArrayList<DynamicObject>(), custom);
        assertEquals(0, MemStore.all("tcret_pbt_tds_sum_tp").size());
        assertEquals(2, MemStore.all("tcret_declare_main_tp").get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void periodOfEachTaxLimitAndTimePoint() {
        // Every case uses 15 October 2024: yearbefore with 3 gives all of 2024, and the same call
        // with 2 gives no period ("null null"); yearafter gives all of 2023, halfyearbefore the
        // second half of 2024, seasonafter the third quarter and monthafter September.
        Date oct = DateUtils.stringToDate("2024-10-15");
        assertEquals("2024-01-01 2024-12-31", period(PbtDeclareUtil.getDateMap(oct, "year", "yearbefore", 3)));
        assertEquals("null null", period(PbtDeclareUtil.getDateMap(oct, "year", "yearbefore", 2)));
        assertEquals("2023-01-01 2023-12-31", period(PbtDeclareUtil.getDateMap(oct, "year", "yearafter", 0)));
        assertEquals("2024-07-01 2024-12-31", period(PbtDeclareUtil.getDateMap(oct, "halfyear", "halfyearbefore", 0)));
        assertEquals("2024-07-01 2024-09-30", period(PbtDeclareUtil.getDateMap(oct, "season", "seasonafter", 0)));
        assertEquals("2024-09-01 2024-09-30", period(PbtDeclareUtil.getDateMap(oct, "month", "monthafter", 0)));
    }

    /**
     * Joins the formatted start and end from the map with one space, so each case reads as a
     * single string.
     */
    static String period(Map<String, Date> map) {
        return DateUtils.format(map.get("skssqq")) + " " + DateUtils.format(map.get("skssqz"));
    }
}
