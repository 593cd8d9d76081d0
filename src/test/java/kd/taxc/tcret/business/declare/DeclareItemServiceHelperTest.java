/*
 * Checks which declaration items are listed for a tax office in a given month, and that declaring
 * them runs each tax's engine. The seed step clears MemStore and saves sources for stamp,
 * environmental, land, vehicle, deed and land-appreciation tax, all in one organisation and
 * office. The list tests compare items as "taxtype start end taxlimit" strings in a fixed order.
 * The engine test declares a subset and checks the summary records and the source-to-declaration
 * binding.
 */
package kd.taxc.tcret.business.declare;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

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
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.tcret.business.declare.engine.EngineModelBuilder;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

public class DeclareItemServiceHelperTest {
    /**
     * Seeded organisation and tax office ids; every source below carries both.
     */
    long org;
    long office;

    /**
     * Parses a date string through DateUtils.
     */
    static Date d(String s) {
        return DateUtils.stringToDate(s);
    }

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        office = save("bastax_taxorgan", "number", "TO1").getLong("id");
        // Tax-main card with one stamp-tax entry, so the organisation is set up for stamp tax.
        DynamicObject main = create("tctb_tax_main", "orgid", org, "status", "C", "enable", "1", "taxoffice", office);
        main.getDynamicObjectCollection("yhsentity").addNew().set("taxrate", 1L);
        SaveServiceHelper.save(new DynamicObject[]{main});
        long item = save("tpo_tcsd_taxrateentry", "number", "I1").getLong("id");
        // Per-period stamp-tax source for Q1 2024 with sbbid 0; listed as yhsaq.
        save("tcret_yhs_tax_source_info", "declaretype", "aqsb", "org", org, "taxoffice", office, "taxitem", item,
                "skssqq", d("2024-01-01"), "skssqz", d("2024-03-31"), "sbbid", 0L, "isxgm", "0");
        // Per-contract stamp-tax source for a single day; listed as yhsac with taxlimit times.
        save("tcret_yhs_tax_source_info", "declaretype", "acsb", "org", org, "taxoffice", office, "taxitem", item,
                "skssqq", d("2024-04-03"), "skssqz", d("2024-04-03"), "sbbid", 0L, "isxgm", "0");
        // February noise record; listed as hbsaq for Q1.
        save("tdm_noise_info", "org", org, "enable", "1", "taxauthority", office, "month", d("2024-02-01"), "sbbid", 0L);
        // Quarterly land, paid after the season; listed as cztdsys for Q1, and its 1000 × 6 feeds
        // the engine test.
        save("tdm_tds_basic_info", "org", org, "enable", "1", "taxauthority", office, "taxtimelimit", "season",
                "taxtimepoint", "seasonafter", "obtaintime", d("2020-01-01"), "landarea", new BigDecimal("1000"), "taxstandard", new BigDecimal("6"));
        // Vehicle with itemcollection 1 and sbqx 4; listed as ccscl for the whole of 2024.
        save("tdm_car_tax_fund_info", "enable", "1", "withheld", "0", "org", org, "taxauthority", office, "sbqx", "4",
                "vehicleregdate", d("2020-01-01"), "itemcollection", "1", "dwse", new BigDecimal("300"), "clsbdm", "C1");
        save("tdm_qishui_dj", "enable", "1", "billstatus", "C", "withheld", "0", "org", org, "taxoffice", office,
                "enddate", d("2024-04-10"), "sbbid", 0L);
        // Land-appreciation project; the nsrxx records below tie to it through taxsourceid.
        long project = save("tdm_tdzzs_clearing_unit", "number", "P1", "taxauthority", office).getLong("id");
        save("tcvat_nsrxx", "org", org, "taxsourceid", project, "billstatus", "C", "sbbid", 0L, "type", "latwp",
                "skssqq", d("2024-03-01"), "skssqz", d("2024-03-31"), "taxlimit", "month");
        save("tcvat_nsrxx", "org", org, "taxsourceid", project, "billstatus", "C", "sbbid", 0L, "type", "latyj",
                "skssqq", d("2024-01-01"), "skssqz", d("2024-03-31"), "taxlimit", "season");
        // Two identical clearing records, yet only one tdzzsqs item is expected.
        for (int i = 0; i < 2; i++) {
            save("tcvat_nsrxx", "org", org, "taxsourceid", project, "billstatus", "C", "sbbid", 0L, "type", "latqs",
                    "skssqq", d("2023-01-01"), "skssqz", d("2024-02-29"));
        }
    }

    /**
     * Lists items for an execution time of 2024-04-15. With zeroDeclare set it first saves the
     * zerodeclare app parameter for the organisation. The item map comes from the engine model
     * built from the request.
     */
    List<String> items(boolean zeroDeclare) {
        if (zeroDeclare) {
            save("bos_appparameter", "appid", "tcret", "org", org, "zerodeclare", Boolean.TRUE);
        }
        DeclareRequest request = new DeclareRequest();
        request.setOrgId(String.valueOf(org));
        request.setTaxauthority(office);
        request.setExecuteTime(d("2024-04-15"));
        List<String> out = new ArrayList<>();
        for (DynamicObject item : DeclareItemServiceHelper.queryList(EngineModelBuilder.buildEngineModel(request).getCustom())) {
            out.add(item.getString("taxtype") + " " + DateUtils.format(item.getDate("skssqq")) + " "
                    + DateUtils.format(item.getDate("skssqz")) + " " + item.getString("taxlimit"));
        }
        return out;
    }

    @Test
    public void pendingItemsOfEveryTaxForTheMonth() {
        List<String> expected = new ArrayList<>();
        // Compared as a list, so the order of taxes is part of what is checked.
        expected.add("yhsac 2024-04-03 2024-04-03 times");
        expected.add("yhsaq 2024-01-01 2024-03-31 season");
        expected.add("hbsaq 2024-01-01 2024-03-31 season");
        expected.add("cztdsys 2024-01-01 2024-03-31 season");
        expected.add("ccscl 2024-01-01 2024-12-31 year");
        expected.add("qs 2024-04-10 2024-04-10 times");
        expected.add("tdzzs 2024-03-01 2024-03-31 month");
        expected.add("tdzzsyj 2024-01-01 2024-03-31 season");
        // The clearing item has no taxlimit, so the string shows null.
        expected.add("tdzzsqs 2023-01-01 2024-02-29 null");
        assertEquals(expected, items(false));
    }

    @Test
    public void zeroDeclareWithoutLicenceListsOnlyPerPeriodStampTax() {
        List<String> expected = new ArrayList<>();
        expected.add("yhsaq 2024-01-01 2024-03-31 season");
        assertEquals(expected, items(true));
    }

    @Test
    public void environmentalLandVehicleAndDeedTaxItemsRunTheirEngines() {
        List<DynamicObject> items = new ArrayList<>();
        Map<String, Object> custom = new HashMap<>();
        custom.put("orgid", String.valueOf(org));
        custom.put("taxoffice", String.valueOf(office));
        custom.put("declaremonth", "2024-04-15");
        for (DynamicObject item : DeclareItemServiceHelper.queryList(custom)) {
            // Only four items are kept; the count check below shows exactly one of each of these
            // taxes.
            if (Arrays.asList("hbsaq", "cztdsys", "ccscl", "qs").contains(item.getString("taxtype"))) {
                items.add(item);
            }
        }
        assertEquals(4, items.size());
        // The declaration main gets an sbbid, which is put into the custom map before running the
        // engines, so they bind sources to it.
        DynamicObject main = PbtDeclareUtil.createTcretDeclareMain("2024-04-15", String.valueOf(office),
                items, String.valueOf(org), "1");
        Long sbbid = main.getLong("sbbid");
        custom.put("sbbid", String.valueOf(sbbid));
        PbtDeclareUtil.runEngine(items, custom);

        // 1500 = 1000 × 6 / 4 for one quarter; 300 is the vehicle's dwse.
        assertEquals(new BigDecimal("1500.00"), MemStore.all("tcret_pbt_tds_sum_tp").get(0).getBigDecimal("currentpayable"));
        assertEquals(new BigDecimal("300.00"), MemStore.all("tcret_pbt_ccs_sum_tp").get(0).getBigDecimal("ynse"));
        // Both the deed record and the noise record are expected to be bound to the new sbbid.
        assertEquals(1, SourceOperateHelper.queryTaxSourceIds("tdm_qishui_dj", sbbid).size());
        assertEquals(1, SourceOperateHelper.queryTaxSourceIds("tdm_noise_info", sbbid).size());
    }

    @Test
    public void propertyLandShipAndDeedTaxItemsFollowDueMonthsAndDeclarationBinding() {
        // Monthly property paid after the month; listed as fcscj for April.
        save("tdm_fcs_basic_info", "org", org, "enable", "1", "taxauthority", office, "taxpaylimit", "month",
                "taxtimepoint", "monthafter", "acquiredate", d("2020-01-01"));
        // Property acquired on 2024-04-10; no second fcscj item is expected for it.
        save("tdm_fcs_basic_info", "org", org, "enable", "1", "taxauthority", office, "taxpaylimit", "month",
                "taxtimepoint", "monthafter", "acquiredate", d("2024-04-10"));
        // Land paid before the season, with the second-quarter month set to 5; listed as cztdsys
        // for Q2.
        save("tdm_tds_basic_info", "org", org, "enable", "1", "taxauthority", office, "taxtimelimit", "season",
                "taxtimepoint", "seasonbefore", "obtaintime", d("2020-01-01"), "secondquartermonth", "5");
        save("tdm_ship_tax_fund_info", "enable", "1", "withheld", "0", "orgfield", org, "taxauthority", office, "sbyf", "5",
                "ownershipdate", d("2020-01-01"));
        save("tdm_noise_info", "org", org, "enable", "1", "taxauthority", office, "month", d("2024-04-01"), "sbbid", 0L);
        // Deed records ending on May 3 with sbbid 77 and on May 4 with sbbid 78; only the one with
        // 77 is expected.
        save("tdm_qishui_dj", "enable", "1", "billstatus", "C", "withheld", "0", "org", org, "taxoffice", office,
                "enddate", d("2024-05-03"), "sbbid", 77L);
        save("tdm_qishui_dj", "enable", "1", "billstatus", "C", "withheld", "0", "org", org, "taxoffice", office,
                "enddate", d("2024-05-04"), "sbbid", 78L);
        Map<String, Object> custom = new HashMap<>();
        custom.put("orgid", String.valueOf(org));
        custom.put("taxoffice", String.valueOf(office));
        custom.put("declaremonth", "2024-05-20");
        // Declaration id 77, matching the May 3 deed record.
        custom.put("sbbid", 77L);
        List<String> out = new ArrayList<>();
        for (DynamicObject item : DeclareItemServiceHelper.queryList(custom)) {
            String t = item.getString("taxtype");
            // Stamp-tax and land-appreciation items are left out, so only the taxes set up in this
            // test are compared.
            if (!t.startsWith("yhs") && !t.startsWith("tdzzs")) {
                out.add(t + " " + DateUtils.format(item.getDate("skssqq")) + " " + DateUtils.format(item.getDate("skssqz")));
            }
        }
        List<String> expected = new ArrayList<>();
        expected.add("fcscj 2024-04-01 2024-04-30");
        expected.add("cztdsys 2024-04-01 2024-06-30");
        expected.add("ccscb 2024-01-01 2024-12-31");
        expected.add("qs 2024-04-10 2024-04-10");
        expected.add("qs 2024-05-03 2024-05-03");
        assertEquals(expected, out);
    }
}
