/*
 * Tests how CcxwsTaxSourceDetailServiceHelper reads the details of a property and land use
 * declaration. The seed builds an admin division chain P, C, D, S, a house H1 with its value
 * changes, the tcret_ccxws_zb_hb rows of declaration 500, and summary rows for hire, price and
 * land. The helper returns a list of string-valued maps for each summary entity. Small-scale
 * (isxgm) rows are folded into the normal row of the same source and period, and the property
 * entities also get combined totals.
 */
package kd.taxc.tcret.business.taxsource;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.tcret.business.taxdetail.fcs.FcsTaxDetailXgmJmAmountService;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;

/** The tax source details of a property and land use tax declaration, read from its summary rows. */
public class CcxwsTaxSourceDetailServiceHelperTest {

    private static final long SBB = 500L;
    private long house;

    /** The category name that a declaration's summary row holds for the category code (as the module names it). */
    private static String categoryName(String code) throws Exception {
        for (Object c : Class.forName(TcretTaxTypeEnum.class.getName() + "$Category").getEnumConstants()) {
            Field codeField = c.getClass().getDeclaredField("code");
            Field nameField = c.getClass().getDeclaredField("name");
            codeField.setAccessible(true);
            nameField.setAccessible(true);
            if (code.equals(codeField.get(c))) {
                return ((MultiLangEnumBridge) nameField.get(c)).loadKDString();
            }
        }
        return null;
    }

    /**
     * Builds an unsaved summary row of declaration 500 where ybtse equals the payable, paid taxes
     * are zero and currental is 100.
     */
    private static DynamicObject sum(String entity, String number, boolean xgm, String start, String end, String payable, String jm) {
        return create(entity, "sbbid", SBB, "number", number, "isxgm", xgm, "skssqq", DateUtils.stringToDate(start),
                "skssqz", DateUtils.stringToDate(end), "currentpayable", new BigDecimal(payable),
                "currentjmamount", new BigDecimal(jm), "paidtaxes", BigDecimal.ZERO, "ybtse", new BigDecimal(payable),
                "currental", new BigDecimal("100"));
    }

    @Before
    public void seed() throws Exception {
        MemStore.clear();
        // Four levels of admin division let the house's location split into province-city-district
        // and street.
        long province = save("bd_admindivision", "name", "P").getLong("id");
        long city = save("bd_admindivision", "name", "C", "parent", province).getLong("id");
        long district = save("bd_admindivision", "name", "D", "parent", city).getLong("id");
        long street = save("bd_admindivision", "name", "S", "parent", district).getLong("id");
        DynamicObject info = create("tdm_fcs_basic_info", "number", "H1", "fixassertnumber", "FA1", "assertvalue",
                new BigDecimal("1000"), "location", street, "detailaddr", "Road 1", "hireassertvalue", new BigDecimal("300"));
        // The hire value of H1 changes to 350 and then to 400 during 2023. The later value is the
        // one the detail shows.
        for (String[] bg : new String[][]{{"2023-01-31", "350"}, {"2023-06-30", "400"}}) {
            DynamicObject row = info.getDynamicObjectCollection("bgentryentity").addNew();
            row.set("bgdate", DateUtils.stringToDate(bg[0]));
            row.set("bghireassertvalue", new BigDecimal(bg[1]));
        }
        SaveServiceHelper.save(new DynamicObject[]{info});
        house = info.getLong("id");
        // The zb rows name the categories of declaration 500 by display name, with sbbid as a
        // string, and fcs appears twice.
        save("tcret_ccxws_zb_hb", "sbbid", String.valueOf(SBB), "taxtype", categoryName("fcs"));
        save("tcret_ccxws_zb_hb", "sbbid", String.valueOf(SBB), "taxtype", categoryName("fcs"));
        save("tcret_ccxws_zb_hb", "sbbid", String.valueOf(SBB), "taxtype", categoryName("cztdsys"));
        save("tcret_ccxws_zb_hb", "sbbid", String.valueOf(SBB), "taxtype", categoryName("yhs"));
        // The summary rows are: H1 hire in two quarters plus a relief row, H1 price plus a relief
        // row, T1 land plus a relief row, and T2 land with no relief.
        DynamicObject q1 = sum("tcret_pbt_fcs_hire_sum", "H1", false, "2024-01-01", "2024-03-31", "12", "1");
        DynamicObject rent = q1.getDynamicObjectCollection("rententryentity").addNew();
        rent.set("startdate", DateUtils.stringToDate("2023-01-01"));
        rent.set("enddate", DateUtils.stringToDate("2023-12-31"));
        rent.set("hirearea", new BigDecimal("50"));
        SaveServiceHelper.save(new DynamicObject[]{q1,
                sum("tcret_pbt_fcs_hire_sum", "H1", false, "2024-04-01", "2024-06-30", "12", "1"),
                sum("tcret_pbt_fcs_hire_sum", "H1", true, "2024-01-01", "2024-03-31", "0", "2"),
                sum("tcret_pbt_fcs_price_sum", "H1", false, "2024-01-01", "2024-03-31", "30", "0"),
                sum("tcret_pbt_fcs_price_sum", "H1", true, "2024-01-01", "2024-03-31", "0", "4"),
                sum("tcret_pbt_tds_sum", "T1", false, "2024-01-01", "2024-06-30", "20", "5"),
                sum("tcret_pbt_tds_sum", "T1", true, "2024-01-01", "2024-06-30", "0", "1.5"),
                sum("tcret_pbt_tds_sum", "T2", false, "2024-01-01", "2024-06-30", "9", "0")});
        // The price rows point to the house by sourceid, which supplies their sourceid-prefixed
        // fields.
        for (DynamicObject price : MemStore.all("tcret_pbt_fcs_price_sum")) {
            price.set("sourceid", house);
            SaveServiceHelper.save(new DynamicObject[]{price});
        }
    }

    @Test
    public void declarationDetailsOfPropertyAndLandUseTax() {
        Map<String, List<Map<String, Object>>> data = CcxwsTaxSourceDetailServiceHelper.getTaxSourceDetailBySbbId(SBB);

        assertEquals(new HashSet<>(Arrays.asList("tcret_pbt_fcs_hire_sum", "tcret_pbt_fcs_hire_sum_combine",
                "tcret_pbt_fcs_price_sum", "tcret_pbt_fcs_price_sum_combine", "tcret_pbt_tds_sum")), data.keySet());
        List<Map<String, Object>> hire = data.get("tcret_pbt_fcs_hire_sum");
        // Two hire rows remain because the relief row is folded into the Q1 row, giving 1 + 2 = 3.
        assertEquals(2, hire.size());
        assertEquals("3", hire.get(0).get("currentjmamount"));
        assertEquals("400", hire.get(0).get("rentalvalue"));
        assertEquals("FA1", hire.get(0).get("sourceidfixassertnumber"));
        Map<String, Object> hireSum = data.get("tcret_pbt_fcs_hire_sum_combine").get(0);
        // The combined row adds the two remaining rows and takes the later end date. Payable is 12
        // + 12 = 24, relief is 3 + 1 = 4 and currental is 100 + 100 = 200.
        assertEquals("24", hireSum.get("currentpayable"));
        assertEquals("4", hireSum.get("currentjmamount"));
        assertEquals("200", hireSum.get("currental"));
        assertEquals(DateUtils.stringToDate("2024-06-30"), hireSum.get("skssqz"));
        // locationxzqh joins the names of the province, city and district, and the street goes to
        // locationscjx.
        assertEquals("PCD", hireSum.get("locationxzqh"));
        assertEquals("S", hireSum.get("locationscjx"));
        assertEquals("4", data.get("tcret_pbt_fcs_price_sum").get(0).get("currentjmamount"));
        assertEquals("Road 1", data.get("tcret_pbt_fcs_price_sum").get(0).get("sourceiddetailaddr"));
        assertEquals("4", data.get("tcret_pbt_fcs_price_sum_combine").get(0).get("currentjmamount"));
        List<Map<String, Object>> tds = data.get("tcret_pbt_tds_sum");
        assertEquals(2, tds.size());
        // T1 gets 5 + 1.5 = 6.5 from its relief row, while T2 has none and stays 0.
        assertEquals("6.5", tds.get(0).get("currentjmamount"));
        assertEquals("0", tds.get(1).get("currentjmamount"));
    }

    @Test
    public void rentedAreaOfAPriceRowTakesTheLeasesOfItsPeriod() throws Exception {
        // Declaration 600 has only a property category row.
        save("tcret_ccxws_zb_hb", "sbbid", "600", "taxtype", categoryName("fcs"));
        DynamicObject hire = sum("tcret_pbt_fcs_hire_sum", "H9", false, "2025-07-01", "2025-12-31", "12", "1");
        hire.set("sbbid", 600L);
        // The hire row has a lease covering the second half of 2025 with area 40, and one for 2024
        // with area 25.
        for (String[] lease : new String[][]{{"2025-07-01", "2025-12-31", "40"}, {"2024-01-01", "2024-12-31", "25"}}) {
            DynamicObject rent = hire.getDynamicObjectCollection("rententryentity").addNew();
            rent.set("startdate", DateUtils.stringToDate(lease[0]));
            rent.set("enddate", DateUtils.stringToDate(lease[1]));
            rent.set("hirearea", new BigDecimal(lease[2]));
        }
        DynamicObject q3 = sum("tcret_pbt_fcs_price_sum", "H9", false, "2025-07-01", "2025-09-30", "30", "0");
        DynamicObject q4 = sum("tcret_pbt_fcs_price_sum", "H9", false, "2025-10-01", "2025-12-31", "30", "0");
        for (DynamicObject price : new DynamicObject[]{q3, q4}) {
            price.set("sbbid", 600L);
            price.set("sourceid", house);
        }
        SaveServiceHelper.save(new DynamicObject[]{hire, q3, q4});

        List<Map<String, Object>> rows = CcxwsTaxSourceDetailServiceHelper.getTaxSourceDetailBySbbId(600L)
                .get("tcret_pbt_fcs_price_sum");
        assertEquals(2, rows.size());
        for (Map<String, Object> row : rows) {
            // Both 2025 quarters fall in the lease of area 40, so the 2024 lease of 25 is not
            // counted.
            assertEquals("40", row.get("rentalarea"));
        }
    }

    @Test
    public void smallScaleRowsOfOneHouseAndPeriodAddTheirRelief() {
        // A second relief row for the same source and period adds on top of the first: price is 0
        // + 4 + 3 = 7 and land is 5 + 1.5 + 2 = 8.5.
        SaveServiceHelper.save(new DynamicObject[]{sum("tcret_pbt_fcs_price_sum", "H1", true, "2024-01-01", "2024-03-31", "0", "3"),
                sum("tcret_pbt_tds_sum", "T1", true, "2024-01-01", "2024-06-30", "0", "2")});
        Map<String, List<Map<String, Object>>> data = CcxwsTaxSourceDetailServiceHelper.getTaxSourceDetailBySbbId(SBB);
        assertEquals("7", data.get("tcret_pbt_fcs_price_sum").get(0).get("currentjmamount"));
        assertEquals("8.5", data.get("tcret_pbt_tds_sum").get(0).get("currentjmamount"));
    }

    @Test
    public void noDeclarationGivesNothing() {
        // Id 0 and id 501, which has no zb rows, both give an empty map.
        assertEquals(Collections.emptyMap(), CcxwsTaxSourceDetailServiceHelper.getTaxSourceDetailBySbbId(0L));
        assertEquals(Collections.emptyMap(), CcxwsTaxSourceDetailServiceHelper.getTaxSourceDetailBySbbId(501L));
    }

    @Test
    public void landUseSourcesOfADeclarationAndSmallScaleRelief() {
        // One land source of declaration 500 with two entries, and the helper returns one row per
        // entry.
        DynamicObject land = create("tdm_tds_basic_info", "sbbid", SBB, "number", "L1", "obtaintime", DateUtils.stringToDate("2020-05-01"));
        for (String ratio : new String[]{"0.5", "1"}) {
            land.getDynamicObjectCollection("entryentity").addNew().set("ratio", new BigDecimal(ratio));
        }
        SaveServiceHelper.save(new DynamicObject[]{land});
        List<Map<String, Object>> rows = TdsTaxSourceServiceHelper.getTdsTaxSourceInfoBySbbId(SBB);
        assertEquals(2, rows.size());
        assertEquals("L1", rows.get(1).get("number"));
        // obtaintime comes back as a yyyy-MM-dd string.
        assertEquals("2020-05-01", rows.get(1).get("obtaintime"));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) rows.get(1).get("entryentity.ratio")));
        // A null id gives an empty list.
        assertEquals(0, TdsTaxSourceServiceHelper.getTdsTaxSourceInfoBySbbId(null).size());

        // The relief of a small-scale row comes from its entries, 10 + 5.5 = 15.5, not from its
        // own currentjmamount of 0.
        DynamicObject xgm = sum("tcret_pbt_fcs_price_sum", "H1", true, "2024-01-01", "2024-03-31", "0", "0");
        for (String jm : new String[]{"10", "5.5"}) {
            xgm.getDynamicObjectCollection("entryentity").addNew().set("jmamount", new BigDecimal(jm));
        }
        Map<String, List<DynamicObject>> byNumber = Collections.singletonMap("H1", Collections.singletonList(xgm));
        DynamicObject same = sum("tcret_pbt_fcs_price_sum", "H1", false, "2024-01-01", "2024-03-31", "0", "0");
        DynamicObject later = sum("tcret_pbt_fcs_price_sum", "H1", false, "2024-04-01", "2024-06-30", "0", "0");
        DynamicObject other = sum("tcret_pbt_fcs_price_sum", "H2", false, "2024-01-01", "2024-03-31", "0", "0");
        // Relief goes only to a row with the same number and period, so a later quarter and
        // another house both get zero.
        assertEquals(0, new BigDecimal("15.5").compareTo(FcsTaxDetailXgmJmAmountService.getXgmJmAmount(byNumber, same)));
        assertEquals(0, BigDecimal.ZERO.compareTo(FcsTaxDetailXgmJmAmountService.getXgmJmAmount(byNumber, later)));
        assertEquals(0, BigDecimal.ZERO.compareTo(FcsTaxDetailXgmJmAmountService.getXgmJmAmount(byNumber, other)));
    }
}
