/*
 * Calls the CCS accrual calculator directly on an unsaved Q1 2023 draft header and checks the
 * entry rows and total it fills in. The first test covers months held, withheld records, and how
 * each vessel item is measured; the second covers a relief that starts mid-quarter.
 */
package kd.taxc.tcret.business.accrual.impl;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.business.accrual.AccrualTestData.date;
import static kd.taxc.tcret.business.accrual.AccrualTestData.draft;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.tcret.business.accrual.AccrualCalcServiceFactory;

public class CcsAccrualServiceImplTest {

    @Test
    public void vehiclesAndVesselsAreProratedByTheMonthsHeldInThePeriod() {
        MemStore.clear();
        long org = save("bos_org", "number", "O1").getLong("id");
        // registered in February: Feb-Mar of the quarter
        save("tdm_car_tax_fund_info", "org", org, "enable", "1", "withheld", "0", "itemcollection", "1",
                "vehicleregdate", date("2023-02-10"), "dwse", new BigDecimal("480"), "zbzl", BigDecimal.ZERO);
        // closed in March: the month of closing is not charged
        save("tdm_car_tax_fund_info", "org", org, "enable", "1", "withheld", "0", "itemcollection", "1",
                "vehicleregdate", date("2020-01-01"), "closedate", date("2023-03-15"), "dwse", new BigDecimal("480"), "zbzl", BigDecimal.ZERO);
        // This third car has withheld 1 and is left out: item 1's 160.00 covers only the other two
        // cars.
        save("tdm_car_tax_fund_info", "org", org, "enable", "1", "withheld", "1", "itemcollection", "1",
                "vehicleregdate", date("2020-01-01"), "dwse", new BigDecimal("480"), "zbzl", BigDecimal.ZERO);
        // yacht (item 5) by hull length, other vessels by net tonnage
        save("tdm_ship_tax_fund_info", "orgfield", org, "enable", "1", "withheld", "0", "itemcollection", "5",
                "ownershipdate", date("2020-01-01"), "dwse", new BigDecimal("600"), "hulllength", new BigDecimal("10"), "jdw", new BigDecimal("99"));
        // Each vessel has both a hull length and a net tonnage, so the expected rows show which of
        // the two each item uses.
        save("tdm_ship_tax_fund_info", "orgfield", org, "enable", "1", "withheld", "0", "itemcollection", "2",
                "ownershipdate", date("2020-01-01"), "dwse", new BigDecimal("4"), "hulllength", new BigDecimal("99"), "jdw", new BigDecimal("300"));

        // draft only builds the header with org, tax type and the Q1 period; doCalcAccrualDetails
        // fills its rows and jtynsesum.
        DynamicObject draft = draft("tcret_ccs_accrual_draft", org, BaseTaxCategory.CCS, "2023-01-01", "2023-03-31");
        AccrualCalcServiceFactory.getService("ccs").doCalcAccrualDetails(draft);

        List<String> rows = new ArrayList<>();
        for (DynamicObject row : draft.getDynamicObjectCollection("entryentity")) {
            // calsource has its trailing zeros stripped so its scale does not matter, while ynse
            // keeps its scale of two decimals.
            rows.add(row.getString("taxitem") + ":" + row.getBigDecimal("calsource").stripTrailingZeros().toPlainString()
                    + ":" + row.getBigDecimal("ynse").toPlainString());
        }
        // Sorting makes the check independent of the order in which the calculator adds rows.
        java.util.Collections.sort(rows);
        // 480 x 2 / 12 + 480 x 2 / 12; 10 m x 600 x 3 / 12; 300 t x 4 x 3 / 12
        assertEquals("[1:2:160.00, cb2:300:300.00, cb5:10:1500.00]", rows.toString());
        // 1960 is 160 + 300 + 1500, and compareTo ignores scale.
        assertEquals(0, new BigDecimal("1960").compareTo(draft.getBigDecimal("jtynsesum")));
    }

    @Test
    public void reliefStartingInsideTheQuarterCoversItsMonthsOnly() {
        MemStore.clear();
        long org = save("bos_org", "number", "O1").getLong("id");
        DynamicObject car = create("tdm_car_tax_fund_info", "org", org, "enable", "1", "withheld", "0",
                "itemcollection", "1", "vehicleregdate", date("2020-01-01"), "dwse", new BigDecimal("480"), "zbzl", BigDecimal.ZERO);
        DynamicObject relief = car.getDynamicObjectCollection("entryentity").addNew();
        relief.set("start", date("2023-03-01"));
        // Ratio 1 relieves the whole charge of each month the relief covers, from March on.
        relief.set("ratio", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{car});

        DynamicObject draft = draft("tcret_ccs_accrual_draft", org, BaseTaxCategory.CCS, "2023-01-01", "2023-03-31");
        AccrualCalcServiceFactory.getService("ccs").doCalcAccrualDetails(draft);

        // 480 x 3 / 12 = 120.00 payable, relieved in March only: 40.00
        DynamicObject row = draft.getDynamicObjectCollection("entryentity").get(0);
        // assertEquals on BigDecimal also compares scale, so both amounts must have two decimals;
        // 80.00 is 120.00 less the 40.00 relieved.
        assertEquals(new BigDecimal("40.00"), row.getBigDecimal("jmse"));
        assertEquals(new BigDecimal("80.00"), row.getBigDecimal("jtynse"));
    }
}
