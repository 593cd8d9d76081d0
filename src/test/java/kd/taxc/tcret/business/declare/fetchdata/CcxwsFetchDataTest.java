/*
 * Seeds an in-memory store with tax source records for declaration SBB and checks the rows that
 * the ccxws fetch-data plug-ins and services build from them. Each test starts from seed(), which
 * saves rows of several source tables, some directly under sbbid SBB and some linked to SBB
 * through SourceOperateHelper mappings. Some tests run the whole generation through the bdtaxr
 * DeclareService and read back the stored declare data. Others call a plug-in's or service's query
 * directly with the extend parameters from params(). Each expected string is built from the seeded
 * amounts, so changing a seeded value means recomputing every expectation that sums it.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.HbsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.TdzssFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.TdzssYjFetchDataService;

public class CcxwsFetchDataTest {
    /**
     * Declaration id used in the requests, in params() and in every mapping; source rows saved
     * under another sbbid must stay out of the results.
     */
    static final Long SBB = 500L;
    /**
     * Id of the seeded bos_org, refreshed by each seed() because the store is cleared first.
     */
    long org;

    static Date d(String s) {
        return DateUtils.stringToDate(s);
    }

    static BigDecimal n(String s) {
        return new BigDecimal(s);
    }

    @Before
    public void seed() {
        // Clearing first keeps records from an earlier test out of this test's sums and counts.
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        // The two SBB rows give the first expected main row: basis 500 + 250 = 750, payable 1000 +
        // 500 = 1500, relief 100 + 0 = 100.
        land(SBB, "1000", "100", "500", "0");
        land(SBB, "500", "0", "250", "0");
        // Saved under sbbid 501, so its 900 payable must not reach the SBB totals.
        land(501L, "900", "0", "450", "0");
        // Payable 2520 equals basis 210000 times rate 0.012, matching the second expected row.
        save("tcret_pbt_fcs_price_sum_tp", "sbbid", SBB, "org", org, "number", "H1", "skssqq", d("2024-01-01"), "skssqz", d("2024-03-31"),
                "taxrate", n("0.012"), "currentpayable", n("2520"), "currentjmamount", n("0"), "taxbasis", n("210000"), "isxgm", "0");
        DynamicObject deduction = save("tpo_taxdeduction", "number", "0001", "name", "N");
        // Two vehicle records, one with relief 240 and one with none; both reach the main-table
        // sum, but only the 240 one shows up in the relief table.
        for (String jm : new String[]{"240", "0"}) {
            DynamicObject car = create("tcret_pbt_ccs_sum_tp", "sbbid", SBB, "org", org, "ccsbdm", "C" + jm, "cclx", "X", "taxrate", n("480"),
                    "ynse", n("480"), "jmse", n(jm), "taxbasis", BigDecimal.ONE, "skssqq", d("2024-01-01"), "skssqz", d("2024-12-31"));
            // The record comes from create and is saved only after its entry row is filled, so the
            // saved record carries the entry's relief amount and deduction.
            DynamicObject e = car.getDynamicObjectCollection("entryentity").addNew();
            e.set("jmamount", n(jm));
            e.set("taxdeduction", deduction);
            SaveServiceHelper.save(new DynamicObject[]{car});
        }
        // Payable 30 equals verify basis 100000 times rate 0.0003, matching the third expected
        // row.
        save("tcret_yhs_tax_source_info_tp", "sbbid", SBB, "org", org, "taxitem", save("tpo_tcsd_taxrateentry", "name", "I").getLong("id"),
                "skssqq", d("2024-01-01"), "skssqz", d("2024-03-31"), "taxrate", n("0.0003"), "ynse", n("30"), "deducttax", n("0"),
                "verifybasis", n("100000"));
        // Payable 30000 equals jsjg 1000000 times sysl 0.03; its start date 2024-03-15 is the only
        // expected start that is not the period start.
        DynamicObject deed = save("tdm_qishui_dj", "org", org, "startdate", d("2024-03-15"), "enddate", d("2024-03-15"), "sysl", n("0.03"),
                "ynse", n("30000"), "jmse", n("0"), "jsjg", n("1000000"));
        // The deed record has no sbbid field, so it joins SBB only through this mapping.
        SourceOperateHelper.saveMappingData("tdm_qishui_dj", SBB, Collections.singletonList(deed));
    }

    /**
     * Saves one tcret_pbt_tds_sum_tp row for the given declaration with tax standard 6 and the
     * first-quarter period; the amounts are parsed from the strings given.
     */
    void land(Long sbbid, String ynse, String jmse, String basis, String isxgm) {
        save("tcret_pbt_tds_sum_tp", "sbbid", sbbid, "org", org, "number", "L1", "landlevel", "1", "skssqq", d("2024-01-01"),
                "skssqz", d("2024-03-31"), "taxstandard", n("6"), "currentpayable", n(ynse), "currentjmamount", n(jmse),
                "taxbasis", n(basis), "isxgm", isxgm);
    }

    /**
     * Builds the extend parameters that directly called plug-ins and services read in place of a
     * declare request: SBB, the April 2024 declare month, non-detailed declaring and the relief
     * policy, which may be empty.
     */
    static BussinessParamsVo params(String reliefPolicy) {
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.getExtendParams().put("sbbid", SBB);
        vo.getExtendParams().put("declaremonth", "2024-04-01");
        vo.getExtendParams().put("detaildeclare", "false");
        vo.getExtendParams().put("reliefPolicy", reliefPolicy);
        return vo;
    }

    /**
     * Turns each main-table row into "sl start jsyj ynse jmse" so a test can compare rows as plain
     * strings, in the order they were returned.
     */
    static List<String> rows(List<Map<String, Object>> maps) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            Object start = m.get("tcret_ccxws_zb_hb#startdate");
            // Rows read back from JSON may hold the start date as epoch milliseconds, while rows
            // returned by query may already hold a Date; both are formatted the same way.
            start = start instanceof Number ? new Date(((Number) start).longValue()) : start;
            out.add(m.get("tcret_ccxws_zb_hb#sl") + " " + DateUtils.format(start) + " "
                    + m.get("tcret_ccxws_zb_hb#jsyj") + " " + m.get("tcret_ccxws_zb_hb#ynse") + " " + m.get("tcret_ccxws_zb_hb#jmse"));
        }
        return out;
    }

    /** Generates the declaration through the base module's service; the rows its fetch-data plug-in gave. */
    List<Map<String, Object>> generated(String plugin) {
        // The request names the same declaration, org and declare month as params(), over the
        // whole of 2024, with template type ccxws.
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(SBB);
        request.setOrgId(org);
        request.setTemplateType("ccxws");
        request.setSkssqq("2024-01-01");
        request.setSkssqz("2024-12-31");
        request.addBusinessValue("declaremonth", "2024-04-01");
        request.addBusinessValue("detaildeclare", "false");
        // The request goes across as a JSON string; the service stores what it generates in
        // bdtaxr_declare_data, which the loop below reads.
        DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeclareService", "generateSbb",
                new Object[]{SerializationUtils.toJsonString(request)});

        List<Map<String, Object>> maps = new ArrayList<>();
        for (DynamicObject data : MemStore.all("bdtaxr_declare_data")) {
            // Keeps only the rows whose source ends with the plug-in's name; each data field is a
            // JSON object parsed into a map.
            if (data.getString("source").endsWith(plugin)) {
                maps.add(SerializationUtils.fromJsonString(data.getString("data"), Map.class));
            }
        }
        return maps;
    }

    @Test
    public void mainTableSumsTheRowsOfEachTaxAndPeriod() {
        List<Map<String, Object>> maps = generated("CcxwsZbHbFetchDataPlugin");
        // Expected order: land rows, property row, stamp row, vehicle rows, deed row; the vehicle
        // row is basis 1 + 1 = 2, payable 480 + 480 = 960 and relief 240 + 0 = 240.
        List<String> expected = new ArrayList<>();
        expected.add("6 2024-01-01 750.00 1500.00 100.00");
        expected.add("0.012 2024-01-01 210000.00 2520.00 0.00");
        expected.add("0.0003 2024-01-01 100000.00 30.00 0.00");
        expected.add("480 2024-01-01 2.00 960.00 240.00");
        expected.add("0.03 2024-03-15 1000000.00 30000.00 0.00");
        assertEquals(expected, rows(maps));
    }

    @Test
    public void reliefTablesListTheReliefOfEachMappedSource() {
        DynamicObject deduction = save("tpo_taxdeduction", "number", "0002", "name", "M");
        long land = save("tdm_tds_basic_info", "number", "T9").getLong("id");
        DynamicObject deed = save("tdm_qishui_dj", "org", org, "startdate", d("2024-03-15"), "enddate", d("2024-03-15"),
                "ynse", n("30000"), "jmse", n("500"), "synumber", land, "jmxmmcjdm", deduction);
        // A deed record with zero relief, mapped beside the one with relief, must not show up in
        // the relief table.
        DynamicObject plain = save("tdm_qishui_dj", "org", org, "startdate", d("2024-03-15"), "enddate", d("2024-03-15"),
                "ynse", n("30000"), "jmse", n("0"), "synumber", land);
        SourceOperateHelper.saveMappingData("tdm_qishui_dj", SBB, Arrays.asList(deed, plain));
        long project = save("tdm_tdzzs_clearing_unit", "number", "P1").getLong("id");
        // Mapped under the tdzzs category; the project it points to gives the item number P1
        // expected below.
        DynamicObject wp = save("tcvat_nsrxx", "type", "latwp", "taxsourceid", project, "skssqq", d("2024-03-01"), "skssqz", d("2024-03-31"));
        SourceOperateHelper.saveMappingData("tcvat_nsrxx", "tdzzs", SBB, Collections.singletonList(wp));
        // Two relief entries of 10 and 15 under the same deduction must collapse into one row of
        // 25.
        save("tcret_wp_jm_entry_tp", "sbbid", wp.getLong("id"), "taxdeduction", deduction, "jmse", n("10"));
        save("tcret_wp_jm_entry_tp", "sbbid", wp.getLong("id"), "taxdeduction", deduction, "jmse", n("15"));
        DynamicObject air = save("tdm_pollution_air_water", "number", "S1", "month", d("2024-01-01"), "monthend", d("2024-01-31"),
                "jmse", n("50"), "jmxzdmhxmmc", save("tpo_hbs_jmxzdm", "number", "J", "name", "K"));
        SourceOperateHelper.saveMappingData("tdm_pollution_air_water", SBB, Collections.singletonList(air));

        List<Map<String, Object>> ccs = new CcsDetailsFetchDataPlugin().query(params(""));
        assertEquals(1, ccs.size());
        // The relief code shows as the deduction's number and name joined, here 0001 and N.
        assertEquals("C240 0001N 240", ccs.get(0).get("tcret_ccxws_ccs_fb#clcbsbm") + " " + ccs.get(0).get("tcret_ccxws_ccs_fb#jmxzdm")
                + " " + ccs.get(0).get("tcret_ccxws_ccs_fb#jmse"));
        List<Map<String, Object>> qs = new QsDetailsFetchDataPlugin().query(params(""));
        assertEquals(1, qs.size());
        assertEquals("T9 0002M 500", qs.get(0).get("tcret_ccxws_qs_fb#sybh") + " " + qs.get(0).get("tcret_ccxws_qs_fb#jmxzdm")
                + " " + qs.get(0).get("tcret_ccxws_qs_fb#jmse"));
        List<Map<String, Object>> tdzzs = new TdzzsDetailsFetchDataPlugin().query(params(""));
        assertEquals(1, tdzzs.size());
        assertEquals("P1 2024-03-01 0002M 25", tdzzs.get(0).get("tcret_ccxws_tdzzs_fb#itemnumber") + " "
                + tdzzs.get(0).get("tcret_ccxws_tdzzs_fb#startdate") + " " + tdzzs.get(0).get("tcret_ccxws_tdzzs_fb#jmxzdm")
                + " " + tdzzs.get(0).get("tcret_ccxws_tdzzs_fb#jmse"));
        List<Map<String, Object>> hbs = new HbsDetailsFetchDataPlugin().query(params(""));
        assertEquals(1, hbs.size());
        assertEquals("S1 JK 50", hbs.get(0).get("tcret_ccxws_hbs_fb#sybh") + " " + hbs.get(0).get("tcret_ccxws_hbs_fb#jmxzdm")
                + " " + hbs.get(0).get("tcret_ccxws_hbs_fb#jmse"));
    }

    @Test
    public void deedTaxReliefRowOfTheDeclarationShowsTheReliefItem() {
        // The relief item is passed as a bare id here, and the generated row must still show
        // number and name as 0002M.
        long deduction = save("tpo_taxdeduction", "number", "0002", "name", "M").getLong("id");
        long land = save("tdm_tds_basic_info", "number", "T9").getLong("id");
        DynamicObject deed = save("tdm_qishui_dj", "org", org, "startdate", d("2024-03-15"), "enddate", d("2024-03-15"),
                "ynse", n("30000"), "jmse", n("500"), "synumber", land, "jmxmmcjdm", deduction);
        SourceOperateHelper.saveMappingData("tdm_qishui_dj", SBB, Collections.singletonList(deed));
        List<Map<String, Object>> qs = generated("QsDetailsFetchDataPlugin");
        assertEquals(1, qs.size());
        assertEquals("0002M", qs.get(0).get("tcret_ccxws_qs_fb#jmxzdm"));
    }

    @Test
    public void withAReliefPolicyThePayableRepeatedOnReliefRowsIsHalved() {
        // Adds a row with relief 750 and isxgm 1; expected basis stays 750, payable stays the
        // seeded 1500, and relief becomes 100 + 750 = 850, half of this row's 1500.
        land(SBB, "1500", "750", "0", "1");
        List<String> rows = rows(new CcxwsZbHbFetchDataPlugin().query(params("xgmnsr")));
        assertEquals("6 2024-01-01 750.00 1500.00 850.00", rows.get(0));
    }

    @Test
    public void landVatRowsComeFromTheLinesOfTheMappedTaxRecords() {
        DynamicObject wp = save("tcvat_nsrxx", "type", "latwp", "skssqq", d("2024-03-01"), "skssqz", d("2024-03-31"));
        SourceOperateHelper.saveMappingData("tcvat_nsrxx", "tdzzs", SBB, Collections.singletonList(wp));
        // Each pair is a line number and an amount; the same amount goes into both ptzz and fptzz,
        // with qtlxfc zero.
        String[][] lines = {{"18", "1000"}, {"20", "0.3"}, {"22", "300"}, {"23", "20"}, {"24", "100"}};
        for (String[] l : lines) {
            save("tcret_tdzzs_wpsy_tax", "sbbid", wp.getLong("id"), "ewblxh", l[0], "ptzz", n(l[1]), "fptzz", n(l[1]), "qtlxfc", n("0"));
        }
        // compareTo is used so that 600 with a different scale still counts as equal.
        assertEquals(0, n("600").compareTo(landVatYnse()));
    }

    @Test
    public void landVatRecordWithoutLinesYetAddsNoRows() {
        DynamicObject wp = save("tcvat_nsrxx", "type", "latwp", "skssqq", d("2024-03-01"), "skssqz", d("2024-03-31"));
        // The second record is mapped but has no lines; landVatYnse still expects exactly three
        // rows, all from the first record.
        DynamicObject fresh = save("tcvat_nsrxx", "type", "latwp", "skssqq", d("2024-03-01"), "skssqz", d("2024-03-31"));
        SourceOperateHelper.saveMappingData("tcvat_nsrxx", "tdzzs", SBB, Arrays.asList(wp, fresh));
        save("tcret_tdzzs_wpsy_tax", "sbbid", wp.getLong("id"), "ewblxh", "22", "ptzz", n("300"), "fptzz", n("0"), "qtlxfc", n("0"));
        assertEquals(0, n("300").compareTo(landVatYnse()));
    }

    @Test
    public void preLevyRowOfAnUnlistedBuildingTypeIsKeptBesideTheOthers() {
        DynamicObject yj = save("tcvat_nsrxx", "type", "latyj", "skssqq", d("2024-03-01"), "skssqz", d("2024-03-31"));
        SourceOperateHelper.saveMappingData("tcvat_nsrxx", "tdzzsyj", SBB, Collections.singletonList(yj));
        // One row per building type; the second uses type 7.
        for (long type : new long[]{1361446970413048832L, 7L}) {
            save("tcret_tdzzssy_mx", "sbbid", yj.getLong("id"), "ewblxh", String.valueOf(type), "buildingtype", type, "yssr", n("1000"),
                    "yzl", n("0.02"), "ynse", n("20"), "bqyjse", n("0"));
        }
        List<Map<String, Object>> rows = new TdzssYjFetchDataService().query(params(""));
        // Both rows must come back, and the second has no sm value.
        assertEquals(2, rows.size());
        assertEquals(null, rows.get(1).get("tcret_ccxws_zb_hb#sm"));
    }

    /** Runs the land VAT fetch, expects its three rows and sums their payable. */
    private static BigDecimal landVatYnse() {
        List<Map<String, Object>> rows = new TdzssFetchDataService().query(params(""));
        assertEquals(3, rows.size());
        // Every row must carry a BigDecimal ynse; a missing one would fail on the add.
        BigDecimal ynse = BigDecimal.ZERO;
        for (Map<String, Object> r : rows) {
            ynse = ynse.add((BigDecimal) r.get("tcret_ccxws_zb_hb#ynse"));
        }
        return ynse;
    }

    @Test
    public void environmentalRowsAreSummedPerPollutantForThePastQuarter() {
        long air = save("tpo_hbs_bizdef_entry", "number", "102").getLong("id");
        List<DynamicObject> sources = new ArrayList<>();
        for (String month : new String[]{"2024-01-01", "2024-02-01"}) {
            // The January and February records share the pollutant ids; payable 12 + 12 = 24 and
            // basis 10 + 10 = 20 must merge into one row.
            sources.add(save("tdm_pollution_air_water", "wrwlb", air, "wrwzszm", 7L, "wrwmc", 8L, "org", org, "month", d(month),
                    "dwse", n("1.2"), "ynse", n("12"), "wrwdls", n("10"), "jmse", n("0"), "bqyjse", n("0")));
        }
        SourceOperateHelper.saveMappingData("tdm_pollution_air_water", SBB, sources);
        BussinessParamsVo vo = params("");
        // HbsFetchDataService is also given taxauthority on top of the shared parameters.
        vo.getExtendParams().put("taxauthority", "1");
        List<Map<String, Object>> rows = new HbsFetchDataService().query(vo);
        assertEquals(1, rows.size());
        // The dates are compared in their string form and span the whole first quarter, although
        // the sources cover only January and February.
        assertEquals("2024-01-01 2024-03-31 24 20", rows.get(0).get("tcret_ccxws_zb_hb#startdate") + " " + rows.get(0).get("tcret_ccxws_zb_hb#enddate")
                + " " + rows.get(0).get("tcret_ccxws_zb_hb#ynse") + " " + rows.get(0).get("tcret_ccxws_zb_hb#jsyj"));
    }
}
