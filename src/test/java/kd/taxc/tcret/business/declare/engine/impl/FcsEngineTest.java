/*
 * Tests the house price, land and rental engines on a first-quarter 2024 model declared in April.
 * The seeded rate table gives mergecode 01 a rate of 1.2% and mergecode 02 a rate of 12%, and the
 * price and rent figures below match those rates. Each engine writes to its own result entity.
 * There, payable rows leave isxgm unset and small-taxpayer relief rows carry isxgm 1; the tests
 * read them through rows and check prorated payable, relief and change dates.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class FcsEngineTest {
    /**
     * The sbbid every model carries; each result row is expected to keep it.
     */
    static final long SBBID = 777L;
    long org;
    long office;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        office = save("bastax_taxorgan", "number", "TO1").getLong("id");
        // The first entry row is added and then fetched back by index to set its rate.
        DynamicObject rate = create("tpo_tcret_taxrate", "number", "007", "startdate", DateUtils.stringToDate("2020-01-01"));
        rate.getDynamicObjectCollection("entryentity").addNew().set("mergecode", "01");
        rate.getDynamicObjectCollection("entryentity").get(0).set("taxrate", "1.2%");
        DynamicObject hire = rate.getDynamicObjectCollection("entryentity").addNew();
        hire.set("mergecode", "02");
        hire.set("taxrate", "12%");
        SaveServiceHelper.save(new DynamicObject[]{rate});
    }

    /** The model as PbtDeclareUtil.runEngine builds it for a first-quarter item declared in April. */
    EngineModel model(String reliefPolicy) {
        EngineModel m = new EngineModel(String.valueOf(org), "2024-01-01", "2024-03-31");
        // With this false, a change dated February in the split test first applies from March.
        m.addCustom("changeeffectcurrentmonth", Boolean.FALSE);
        m.addCustom("taxlimit", "season");
        m.addCustom("sbbid", SBBID);
        m.addCustom("declaremonth", DateUtils.stringToDate("2024-04-01"));
        m.addCustom("taxoffice", String.valueOf(office));
        m.addCustom("reliefPolicy", reliefPolicy);
        return m;
    }

    /**
     * Unsaved seasonal house card, with 70% of its value taxed and no rental value.
     */
    DynamicObject house(String number, String acquire, String value) {
        return create("tdm_fcs_basic_info", "org", org, "enable", "1", "taxauthority", office, "number", number,
                "taxpaylimit", "season", "taxtimepoint", "seasonafter", "acquiredate", DateUtils.stringToDate(acquire),
                "assertvalue", new BigDecimal(value), "hireassertvalue", BigDecimal.ZERO, "taxratio", new BigDecimal("0.7"));
    }

    /**
     * String.valueOf turns an unset isxgm into "null", so passing "null" picks payable rows and
     * "1" picks relief rows.
     */
    static List<DynamicObject> rows(String entity, String isxgm) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : MemStore.all(entity)) {
            if (isxgm.equals(String.valueOf(o.get("isxgm")))) {
                out.add(o);
            }
        }
        return out;
    }

    @Test
    public void priceEngineGivesProratedPayableAndSmallTaxpayerRelief() {
        // H1 is held the whole quarter: 1,200,000 × 0.7 × 1.2% = 10,080 a year, which is 2,520 a
        // quarter.
        DynamicObject whole = house("H1", "2023-06-10", "1200000");
        // H2, acquired 2024-01-15, is taxed from February: 10,080 × 2/12 = 1,680, with skssqq
        // 2024-02-01.
        DynamicObject late = house("H2", "2024-01-15", "1200000");
        SaveServiceHelper.save(new DynamicObject[]{whole, late});
        new FcsPriceEngineServiceImpl().runEngine(model("xgmnsr"));

        List<DynamicObject> rows = rows("tcret_pbt_fcs_price_sum_tp", "null");
        assertEquals(2, rows.size());
        for (DynamicObject r : rows) {
            boolean h1 = "H1".equals(r.getString("number"));
            assertEquals(h1 ? "2024-01-01" : "2024-02-01", DateUtils.format(r.getDate("skssqq")));
            assertEquals(new BigDecimal(h1 ? "2520.00" : "1680.00"), r.getBigDecimal("currentpayable"));
            assertEquals(SBBID, r.getLong("sbbid"));
        }
        List<DynamicObject> relief = rows("tcret_pbt_fcs_price_sum_tp", "1");
        assertEquals(2, relief.size());
        BigDecimal total = relief.get(0).getBigDecimal("currentjmamount").add(relief.get(1).getBigDecimal("currentjmamount"));
        // Small-taxpayer relief is half the payable: (2,520 + 1,680) × 0.5 = 2,100.
        assertEquals(new BigDecimal("2100.00"), total);
    }

    @Test
    public void landEngineEndsAtChangeMonthAndCountsMonthlyRelief() {
        DynamicObject deduction = save("tpo_taxdeduction", "number", "D1", "deductiontype", "6");
        // Land of 1000 at a standard of 6 is 6,000 a year; the change on 2024-02-10 ends its
        // period at the end of February.
        DynamicObject land = create("tdm_tds_basic_info", "org", org, "enable", "1", "taxauthority", office, "number", "L1",
                "taxtimelimit", "season", "taxtimepoint", "seasonafter", "obtaintime", DateUtils.stringToDate("2020-01-01"),
                "changedate", DateUtils.stringToDate("2024-02-10"), "changetype", "2",
                "landarea", new BigDecimal("1000"), "taxstandard", new BigDecimal("6"), "level", "1");
        DynamicObject jm = land.getDynamicObjectCollection("entryentity").addNew();
        jm.set("start", DateUtils.stringToDate("2023-01-01"));
        jm.set("taxdeduction", deduction);
        jm.set("monthlimit", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{land});
        new FcsTdsEngineServiceImpl().runEngine(model(""));

        List<DynamicObject> rows = MemStore.all("tcret_pbt_tds_sum_tp");
        assertEquals(1, rows.size());
        DynamicObject r = rows.get(0);
        assertEquals("2024-02-29", DateUtils.format(r.getDate("skssqz")));
        // Two months give 6,000 × 2/12 = 1,000 payable, and relief of 100 a month for two months
        // gives 200.
        assertEquals(new BigDecimal("1000.00"), r.getBigDecimal("currentpayable"));
        assertEquals(new BigDecimal("200.00"), r.getBigDecimal("currentjmamount"));
        assertEquals("2024-02-10", DateUtils.format(r.getDate("changedate")));
    }

    @Test
    public void priceEngineSplitsAtChangeRecordAndKeepsItsDate() {
        DynamicObject h = house("H3", "2020-01-01", "1200000");
        // The change on 2024-02-15 doubles the taxed value to 2,400,000.
        DynamicObject bg = h.getDynamicObjectCollection("bgentryentity").addNew();
        bg.set("bgdate", DateUtils.stringToDate("2024-02-15"));
        bg.set("bgtype", "1");
        bg.set("bgassertvalue", new BigDecimal("2400000"));
        bg.set("bghireassertvalue", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{h});
        new FcsPriceEngineServiceImpl().runEngine(model(""));

        List<DynamicObject> rows = MemStore.all("tcret_pbt_fcs_price_sum_tp");
        rows.sort((a, b) -> a.getDate("skssqq").compareTo(b.getDate("skssqq")));
        assertEquals(2, rows.size());
        // January and February at the old value: 10,080 × 2/12 = 1,680.
        assertEquals("2024-02-29", DateUtils.format(rows.get(0).getDate("skssqz")));
        assertEquals(new BigDecimal("1680.00"), rows.get(0).getBigDecimal("currentpayable"));
        assertEquals("2024-03-01", DateUtils.format(rows.get(1).getDate("skssqq")));
        // March at the new value: 2,400,000 × 0.7 × 1.2% = 20,160 a year, divided by 12 = 1,680.
        // This row also keeps the change's date and type.
        assertEquals(new BigDecimal("1680.00"), rows.get(1).getBigDecimal("currentpayable"));
        assertEquals(new BigDecimal("2400000"), rows.get(1).getBigDecimal("assertvalue"));
        assertEquals("2024-02-15", DateUtils.format(rows.get(1).getDate("changedate")));
        assertEquals("1", rows.get(1).getString("changetype"));
    }

    @Test
    public void hireEngineTaxesThePeriodsRentAndMonthlyRelief() {
        DynamicObject deduction = save("tpo_taxdeduction", "number", "D2", "deductiontype", "6");
        DynamicObject rental = create("tdm_house_rental_info", "org", org, "enable", "1", "taxauthority", office,
                "fcsbyhirelimit", "season", "taxtimepoint", "seasonafter", "contractstart", DateUtils.stringToDate("2023-07-01"));
        DynamicObject rent = rental.getDynamicObjectCollection("rententryentity").addNew();
        rent.set("startdate", DateUtils.stringToDate("2023-07-01"));
        rent.set("enddate", DateUtils.stringToDate("2024-06-30"));
        DynamicObject q1 = rent.getDynamicObjectCollection("subentryentity").addNew();
        // Rent is recorded per seasonal period: 30,000 for the first quarter and 50,000 for the
        // second.
        q1.set("skperiod", DateUtils.getChinesePeriod("season", DateUtils.stringToDate("2024-01-01")));
        q1.set("rental", new BigDecimal("30000"));
        DynamicObject q2 = rent.getDynamicObjectCollection("subentryentity").addNew();
        q2.set("skperiod", DateUtils.getChinesePeriod("season", DateUtils.stringToDate("2024-04-01")));
        q2.set("rental", new BigDecimal("50000"));
        DynamicObject jm = rental.getDynamicObjectCollection("entryentity").addNew();
        // Monthly relief of 100 from 2024-02-01 covers February and March of the quarter.
        jm.set("start", DateUtils.stringToDate("2024-02-01"));
        jm.set("taxdeduction", deduction);
        jm.set("monthly", Boolean.TRUE);
        jm.set("monthlimit", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{rental});
        new FcsHireEngineServiceImpl().runEngine(model(""));

        List<DynamicObject> rows = MemStore.all("tcret_pbt_fcs_hire_sum_tp");
        assertEquals(1, rows.size());
        // Only the first-quarter rent is taxed, 30,000 × 12% = 3,600, with relief 2 × 100 = 200.
        // Only one rent row is copied onto the result.
        assertEquals(new BigDecimal("30000"), rows.get(0).getBigDecimal("currental"));
        assertEquals(new BigDecimal("3600.00"), rows.get(0).getBigDecimal("currentpayable"));
        assertEquals(new BigDecimal("200.00"), rows.get(0).getBigDecimal("currentjmamount"));
        assertEquals(1, rows.get(0).getDynamicObjectCollection("rententryentity").size());
    }

    @Test
    public void smallTaxpayerReliefIsProratedFromTheTaxpayerChangeInThePeriod() {
        // The org becomes a small taxpayer from 2024-02-01, for two of the quarter's three months.
        save("bdtaxr_org_change_record", "org", org, "taxpayertype", "xgmnsr", "taxstartdate", DateUtils.stringToDate("2024-02-01"));
        save("tdm_tds_basic_info", "org", org, "enable", "1", "taxauthority", office, "number", "L2",
                "taxtimelimit", "season", "taxtimepoint", "seasonafter", "obtaintime", DateUtils.stringToDate("2020-01-01"),
                "landarea", new BigDecimal("1000"), "taxstandard", new BigDecimal("6"));
        new FcsTdsEngineServiceImpl().runEngine(model("xgmnsr"));

        List<DynamicObject> relief = rows("tcret_pbt_tds_sum_tp", "1");
        assertEquals(1, relief.size());
        // The relief row's payable is the quarter's 6,000 / 4 = 1,500, and its relief is 1,500 ×
        // 2/3 × 0.5 = 500.
        assertEquals(new BigDecimal("1500.00"), relief.get(0).getBigDecimal("currentpayable"));
        assertEquals(new BigDecimal("500.00"), relief.get(0).getBigDecimal("currentjmamount"));
    }
}
