/*
 * Checks the property-tax and land-use-tax accrual services. Each test seeds source records,
 * builds an accrual draft for one period with AccrualTestData.draft and passes it to the service
 * AccrualCalcServiceFactory returns for a tax code. It then asserts the entry rows written into
 * the draft and the draft total. The seed step runs before every test and clears MemStore first,
 * so records saved by one test never reach the next. Source records are saved through TestData and
 * SaveServiceHelper.
 */
package kd.taxc.tcret.business.accrual.impl;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.business.accrual.AccrualTestData.date;
import static kd.taxc.tcret.business.accrual.AccrualTestData.draft;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.tcret.business.accrual.AccrualCalcServiceFactory;

public class FcsAccrualServiceImplTest {

    /**
     * Id of the seeded organisation; every source record and draft below is tied to it.
     */
    private long org;
    private DynamicObject deduction;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        // Deduction record that each relief line points to through its taxdeduction field.
        deduction = save("tpo_tcret_deduction", "deductiontype", "1");
        // Rate table effective from 2020, before every period tested. Entry 01 carries 1.2% and
        // entry 02 carries 12%, the two rates the expected house figures work out from.
        DynamicObject rate = create("tpo_tcret_taxrate", "number", "007", "startdate", date("2020-01-01"));
        // Entries are added one at a time and then fetched by index, so index 0 must hold
        // mergecode 01 and index 1 mergecode 02.
        rate.getDynamicObjectCollection("entryentity").addNew().set("mergecode", "01");
        rate.getDynamicObjectCollection("entryentity").get(0).set("taxrate", "1.2%");
        rate.getDynamicObjectCollection("entryentity").addNew().set("mergecode", "02");
        rate.getDynamicObjectCollection("entryentity").get(1).set("taxrate", "12%");
        SaveServiceHelper.save(new DynamicObject[]{rate});
    }

    /**
     * Appends one relief line, effective from 2023-01-01 and not monthly, carrying the given
     * amount. It only changes the in-memory source, so the caller still has to save it.
     */
    private void relief(DynamicObject source, String entervalue) {
        DynamicObject line = source.getDynamicObjectCollection("entryentity").addNew();
        line.set("start", date("2023-01-01"));
        line.set("registerule", "0");
        line.set("entervalue", new BigDecimal(entervalue));
        line.set("taxdeduction", deduction);
        line.set("monthly", false);
    }

    /**
     * Adds one decimal field over all rows, starting from zero, so an empty collection gives 0. A
     * row whose field is null makes add throw.
     */
    private static BigDecimal sum(DynamicObjectCollection rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(field));
        }
        return total;
    }

    @Test
    public void houseTaxRowsByPriceAndByRentForTheQuarter() {
        DynamicObject house = create("tdm_fcs_basic_info", "org", org, "enable", "1", "number", "H1", "name", "House",
                "acquiredate", date("2022-05-10"), "assertvalue", new BigDecimal("1000000"),
                "hireassertvalue", new BigDecimal("200000"), "taxratio", new BigDecimal("0.7"), "taxpaylimit", "season");
        // Relief of 500000 on the house; the expected jmse of 1050 works out as 500000 × 0.7 ×
        // 1.2% / 4.
        relief(house, "500000");
        DynamicObject lease = create("tdm_house_rental_info", "org", org, "enable", "1", "leasecontractno", "L1",
                "fcsbyhirelimit", "season", "buildingname", "Shop");
        DynamicObject rent = lease.getDynamicObjectCollection("rententryentity").addNew();
        rent.set("startdate", date("2023-01-01"));
        rent.set("enddate", date("2023-12-31"));
        rent.set("rentincome", new BigDecimal("120000"));
        SaveServiceHelper.save(new DynamicObject[]{house, lease});
        // A disabled house (enable "0") in the same organisation; the expected row count of two
        // shows it yields no row.
        save("tdm_fcs_basic_info", "org", org, "enable", "0", "number", "OFF");

        DynamicObject draft = draft("tcret_fcs_accrual_draft", org, BaseTaxCategory.FCS, "2023-01-01", "2023-03-31");
        AccrualCalcServiceFactory.getService("fcs").doCalcAccrualDetails(draft);

        DynamicObjectCollection rows = draft.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        DynamicObject price = rows.get(0);
        assertEquals("H1", price.getString("itemno"));
        // 560000 = (1,000,000 − 200,000) × 0.7, and 1680 = 560000 × 1.2% / 4 for one quarter. 630
        // = 1680 − 1050.
        assertEquals(new BigDecimal("560000.00"), price.getBigDecimal("calsource"));
        assertEquals(new BigDecimal("1680.00"), price.getBigDecimal("ynse"));
        assertEquals(new BigDecimal("1050.00"), price.getBigDecimal("jmse"));
        assertEquals(new BigDecimal("630.00"), price.getBigDecimal("jtynse"));
        DynamicObject hire = rows.get(1);
        assertEquals("L1", hire.getString("itemno"));
        // Yearly rent of 120000 gives 30000 for the quarter, and 30000 × 12% = 3600.
        assertEquals(new BigDecimal("30000.00"), hire.getBigDecimal("calsource"));
        assertEquals(new BigDecimal("3600.00"), hire.getBigDecimal("jtynse"));
        // Draft total 630 + 3600 = 4230, compared with compareTo so the scale of the stored value
        // does not matter.
        assertEquals(0, new BigDecimal("4230.00").compareTo(draft.getBigDecimal("jtynsesum")));
    }

    @Test
    public void landTaxRowsProrateByMonthsHeldInThePeriod() {
        // Acquired in December 2022, so this plot counts for all six months of the half year;
        // relief of 200 gives the expected jmse of 600.
        DynamicObject land = create("tdm_tds_basic_info", "org", org, "enable", "1", "number", "L1",
                "obtaintime", date("2022-12-05"), "landarea", new BigDecimal("1200"), "taxstandard", new BigDecimal("6"),
                "level", "lv1", "taxtimelimit", "halfyear");
        relief(land, "200");
        SaveServiceHelper.save(new DynamicObject[]{land});
        // Second plot, acquired in February 2023 and saved without relief lines; its expected 400
        // covers March to June only.
        save("tdm_tds_basic_info", "org", org, "enable", "1", "number", "L2", "obtaintime", date("2023-02-20"),
                "landarea", new BigDecimal("100"), "taxstandard", new BigDecimal("12"), "level", "lv2");

        DynamicObject draft = draft("tcret_fcs_accrual_draft", org, BaseTaxCategory.CZTDSYS, "2023-01-01", "2023-06-30");
        AccrualCalcServiceFactory.getService("cztdsys").doCalcAccrualDetails(draft);

        DynamicObjectCollection rows = draft.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        // 1200 x 6 x 6 / 12 with 200 x 6 x 6 / 12 relieved; 100 x 12 x 4 / 12 from the month after acquisition
        assertEquals(new BigDecimal("3600.00"), rows.get(0).getBigDecimal("ynse"));
        assertEquals(new BigDecimal("600.00"), rows.get(0).getBigDecimal("jmse"));
        assertEquals("lv1", rows.get(0).getString("taxitem"));
        assertEquals(new BigDecimal("400.00"), rows.get(1).getBigDecimal("ynse"));
        // 3600 − 600 + 400 = 3400, summed from the rows because this test reads no draft total.
        assertEquals(0, new BigDecimal("3400.00").compareTo(sum(rows, "jtynse")));
    }
}
