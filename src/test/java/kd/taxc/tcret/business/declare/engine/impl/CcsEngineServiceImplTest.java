/*
 * Runs CcsEngineServiceImpl on a 2024 vehicle tax model declared in April and checks the
 * per-vehicle rows it writes to tcret_pbt_ccs_sum_tp. Vehicles are built by vehicle with sbqx 4
 * unless a test changes it. runYear2024 supplies the org, office, tax type, sbbid and declare
 * month. The assertions read each row's payable ynse and relief jmse, keyed by vehicle code.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class CcsEngineServiceImplTest {

    @Test
    public void vehiclesDueInTheMonthGetProratedAnnualTaxAndRelief() {
        MemStore.clear();
        long org = save("bos_org", "number", "O1").getLong("id");
        long office = save("bastax_taxorgan", "number", "TO1").getLong("id");
        // C1 is taxed for the full year at 480, so ynse is 480; its relief ratio of 0.5 from 2023
        // gives jmse 480 × 0.5 = 240.
        DynamicObject car = vehicle(org, office, "C1", "3", "2020-05-01", null, "480");
        DynamicObject jm = car.getDynamicObjectCollection("entryentity").addNew();
        jm.set("start", DateUtils.stringToDate("2023-01-01"));
        jm.set("ratio", new BigDecimal("0.5"));
        // T1 is registered 2024-03-10 with zbzl 10 at 96 each: 960 a year over March to December,
        // so 960 × 10/12 = 800.
        DynamicObject truck = vehicle(org, office, "T1", "10", "2024-03-10", null, "96");
        truck.set("zbzl", new BigDecimal("10"));
        // S1 closes 2024-07-15 and is taxed January to June, 300 × 6/12 = 150, with zero relief.
        DynamicObject sold = vehicle(org, office, "S1", "1", "2019-01-01", "2024-07-15", "300");
        DynamicObject otherMonth = vehicle(org, office, "X1", "1", "2019-01-01", null, "300");
        // X1's sbqx of 5 does not match the April declare month, so it gives no row and three rows
        // remain.
        otherMonth.set("sbqx", "5");
        SaveServiceHelper.save(new DynamicObject[]{car, truck, sold, otherMonth});

        runYear2024(org, office);

        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject r : MemStore.all("tcret_pbt_ccs_sum_tp")) {
            rows.put(r.getString("ccsbdm"), r);
        }
        assertEquals(3, rows.size());
        assertEquals(new BigDecimal("480.00"), rows.get("C1").getBigDecimal("ynse"));
        assertEquals(new BigDecimal("240.00"), rows.get("C1").getBigDecimal("jmse"));
        assertEquals(new BigDecimal("800.00"), rows.get("T1").getBigDecimal("ynse"));
        assertEquals(new BigDecimal("150.00"), rows.get("S1").getBigDecimal("ynse"));
        assertEquals(0, rows.get("S1").getBigDecimal("jmse").signum());
        assertEquals(55L, rows.get("T1").getLong("sbbid"));
        assertEquals("ccscl", rows.get("T1").getString("taytype"));
    }

    @Test
    public void reliefStartingInsideTheYearCoversItsTaxedMonthsOnly() {
        MemStore.clear();
        long org = save("bos_org", "number", "O1").getLong("id");
        long office = save("bastax_taxorgan", "number", "TO1").getLong("id");
        // Registered 2024-03-10, the car is taxed for ten months: 480 × 10/12 = 400.
        DynamicObject car = vehicle(org, office, "C1", "3", "2024-03-10", null, "480");
        DynamicObject jm = car.getDynamicObjectCollection("entryentity").addNew();
        // Relief at ratio 1 starting in October covers October to December only: 480 × 3/12 = 120.
        jm.set("start", DateUtils.stringToDate("2024-10-01"));
        jm.set("ratio", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{car});

        runYear2024(org, office);

        DynamicObject row = MemStore.all("tcret_pbt_ccs_sum_tp").get(0);
        assertEquals(new BigDecimal("400.00"), row.getBigDecimal("ynse"));
        assertEquals(new BigDecimal("120.00"), row.getBigDecimal("jmse"));
    }

    /** Runs the vehicle declaration of 2024, declared in April, for the org and office. */
    private static void runYear2024(long org, long office) {
        EngineModel model = new EngineModel(String.valueOf(org), "2024-01-01", "2024-12-31");
        model.addCustom("taxtype", "ccscl");
        model.addCustom("sbbid", 55L);
        model.addCustom("taxoffice", String.valueOf(office));
        model.addCustom("declaremonth", DateUtils.stringToDate("2024-04-01"));
        new CcsEngineServiceImpl().runEngine(model);
    }

    /**
     * Builds an enabled vehicle card without saving it; a null close leaves closedate null.
     */
    static DynamicObject vehicle(long org, long office, String code, String item, String reg, String close, String dwse) {
        return create("tdm_car_tax_fund_info", "enable", "1", "withheld", "0", "org", org, "taxauthority", office,
                "sbqx", "4", "clsbdm", code, "itemcollection", item, "vehicleregdate", DateUtils.stringToDate(reg),
                "closedate", close == null ? null : DateUtils.stringToDate(close), "dwse", new BigDecimal(dwse));
    }
}
