/*
 * Checks the water-resource accrual for one quarter. It saves a table-A water source, which
 * carries its figures on the source itself, and a table-B source, which carries them per zszm in
 * an entry collection. For each source it saves resource records in the organisation, then
 * calculates a Q1 2023 draft. Only records whose period is exactly the draft's period are expected
 * as rows.
 */
package kd.taxc.tcret.business.accrual.impl;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.business.accrual.AccrualTestData.date;
import static kd.taxc.tcret.business.accrual.AccrualTestData.draft;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.tcret.business.accrual.AccrualCalcServiceFactory;

public class SzysAccrualServiceImplTest {

    @Test
    public void waterRowsOfTablesAAndBForTheExactPeriod() {
        MemStore.clear();
        long org = save("bos_org", "number", "O1").getLong("id");
        DynamicObject zszm = save("tcwat_zszm", "number", "Z1");
        // Table-A source with sysl 2 and wblqszjs 1.5, the two factors the first row's expected
        // 300 works out from.
        long a = save("tdm_water_source_dj", "sysbb", "A", "qsxkzt", "0", "sysl", new BigDecimal("2"),
                "wblqszjs", new BigDecimal("1.5")).getLong("id");
        DynamicObject sourceB = create("tdm_water_source_dj", "sysbb", "B");
        // Table-B figures sit on a config line keyed by zszm; taxamount 0.5 and lossrate 0.1 feed
        // the second row.
        DynamicObject config = sourceB.getDynamicObjectCollection("entryentity1").addNew();
        config.set("zszm", zszm);
        config.set("taxamount", new BigDecimal("0.5"));
        config.set("lossrate", new BigDecimal("0.1"));
        SaveServiceHelper.save(new DynamicObject[]{sourceB});
        // Table-A record for exactly 2023-01-01 to 2023-03-31 with 100 for the period.
        save("tdm_water_resource", "org", org, "enable", "1", "skssqq", date("2023-01-01"), "skssqz", date("2023-03-31"),
                "taxsource", a, "sqljqsl", BigDecimal.ZERO, "bqqsl", new BigDecimal("100"));
        // Same source, but for January only; its 999 must not show up, so only one table-A row is
        // expected.
        save("tdm_water_resource", "org", org, "enable", "1", "skssqq", date("2023-01-01"), "skssqz", date("2023-01-31"),
                "taxsource", a, "sqljqsl", BigDecimal.ZERO, "bqqsl", new BigDecimal("999"));
        DynamicObject b = create("tdm_water_resource", "org", org, "enable", "1", "skssqq", date("2023-01-01"),
                "skssqz", date("2023-03-31"), "taxsource", sourceB.getLong("id"));
        // Table-B record quantities sit on entry lines keyed by the same zszm as the source
        // config.
        DynamicObject basis = b.getDynamicObjectCollection("entryentity").addNew();
        basis.set("zszm", zszm);
        basis.set("sqljqslb", BigDecimal.ZERO);
        basis.set("bqqslb", new BigDecimal("1000"));
        SaveServiceHelper.save(new DynamicObject[]{b});

        DynamicObject draft = draft("tcret_szys_accrual_draft", org, BaseTaxCategory.SZYS, "2023-01-01", "2023-03-31");
        AccrualCalcServiceFactory.getService("szys").doCalcAccrualDetails(draft);

        DynamicObjectCollection rows = draft.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        // 300 = 100 × 2 × 1.5.
        assertEquals(0, new BigDecimal("300").compareTo(rows.get(0).getBigDecimal("jtynse")));
        assertEquals(a, rows.get(0).getLong("taxsource.id"));
        assertEquals(0, new BigDecimal("0.5").compareTo(rows.get(1).getBigDecimal("syse")));
        // 450 = 1000 × 0.5 × (1 − 0.1); draft total 300 + 450 = 750.
        assertEquals(0, new BigDecimal("450").compareTo(rows.get(1).getBigDecimal("jtynse")));
        assertEquals(0, new BigDecimal("750").compareTo(draft.getBigDecimal("jtynsesum")));
    }
}
