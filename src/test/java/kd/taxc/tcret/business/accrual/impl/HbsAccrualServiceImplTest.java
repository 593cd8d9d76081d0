/*
 * Checks the environmental-tax accrual for one month. It saves four air readings of one pollutant,
 * solid-waste records in April and May and a noise record with two lines, then calculates a draft
 * for April 2023. The draft's rows are flattened to "taxitem:calsource:jtynse" strings so one list
 * comparison checks both the values and the order. The pollutant name SO2 comes from the bizdef
 * entry with id 501, which every reading and waste record points to through wrwmc.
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

public class HbsAccrualServiceImplTest {

    @Test
    public void pollutionRowsOfTheMonthKeepTheThreeLargestAirReadings() {
        MemStore.clear();
        long org = save("bos_org", "number", "O1").getLong("id");
        // Pollutant category record referenced by every air reading.
        DynamicObject air = save("tdm_wrwlb", "number", "102");
        DynamicObject def = create("tpo_hbs_bizdef");
        def.getDynamicObjectCollection("entry_detail").addNew().set("id", 501L);
        def.getDynamicObjectCollection("entry_detail").get(0).set("projectname", "SO2");
        SaveServiceHelper.save(new DynamicObject[]{def});
        // Readings of 10, 20, 30 and 40 with tax of 1 to 4. Only 20, 30 and 40 are expected back,
        // so the smallest reading is dropped.
        for (int i = 1; i <= 4; i++) {
            save("tdm_pollution_air_water", "org", org, "number", "P1", "month", date("2023-04-01"), "wrwlb", air,
                    "wrwmc", 501L, "wrwdls", new BigDecimal(10 * i), "dwse", new BigDecimal("1.2"),
                    "ynse", new BigDecimal(i), "jmse", BigDecimal.ZERO);
        }
        save("tdm_solid_waste_info", "org", org, "month", date("2023-04-01"), "wrwmc", 501L, "wrwpfl", new BigDecimal("5"),
                "dwse", new BigDecimal("25"), "ynse", new BigDecimal("125"), "jmse", new BigDecimal("25"));
        // May waste record, outside the April period; no row with 9 or 225 is expected.
        save("tdm_solid_waste_info", "org", org, "month", date("2023-05-01"), "wrwmc", 501L, "wrwpfl", new BigDecimal("9"),
                "dwse", new BigDecimal("25"), "ynse", new BigDecimal("225"), "jmse", BigDecimal.ZERO);
        // Noise record with two lines of 700 each; each line is expected as its own row, named by
        // sm.
        DynamicObject noise = create("tdm_noise_info", "org", org, "month", date("2023-04-01"));
        for (String sm : new String[]{"N1", "N2"}) {
            DynamicObject row = noise.getDynamicObjectCollection("entryentity").addNew();
            row.set("sm", sm);
            row.set("jsyj", BigDecimal.ONE);
            row.set("dwse", new BigDecimal("700"));
            row.set("ynse", new BigDecimal("700"));
        }
        SaveServiceHelper.save(new DynamicObject[]{noise});

        DynamicObject draft = draft("tcret_hbs_accrual_draft", org, BaseTaxCategory.HBS, "2023-04-01", "2023-04-30");
        AccrualCalcServiceFactory.getService("hjbhs").doCalcAccrualDetails(draft);

        List<String> items = new ArrayList<>();
        for (DynamicObject row : draft.getDynamicObjectCollection("entryentity")) {
            items.add(row.getString("taxitem") + ":" + row.getBigDecimal("calsource").toPlainString() + ":" + row.getBigDecimal("jtynse").toPlainString());
        }
        // The waste row's jtynse of 100 is 125 less its relief of 25. Noise rows come last, after
        // the pollutant rows.
        assertEquals("[SO2:20.00:2.00, SO2:30.00:3.00, SO2:40.00:4.00, SO2:5.00:100.00, N1:1.00:700.00, N2:1.00:700.00]", items.toString());
        // 2 + 3 + 4 + 100 + 700 + 700 = 1509.
        assertEquals(0, new BigDecimal("1509").compareTo(draft.getBigDecimal("jtynsesum")));
    }
}
