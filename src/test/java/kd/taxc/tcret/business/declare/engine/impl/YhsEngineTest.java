/*
 * Tests the two engines that copy rows of tcret_yhs_tax_source_info into the TP table for one
 * declaration: the per-period engine (aqsb) and the per-time engine (acsb). Each test seeds
 * sources through source, runs an engine on a model built by model, and then reads the TP table
 * from MemStore. Relief rows are those marked isxgm "1", and their summed deducttax shows whether
 * the engine added half-tax relief for the given policy.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YhsEngineTest {
    static final String TP = "tcret_yhs_tax_source_info_tp";
    long org;
    long office;
    long item1;
    long item2;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        office = save("bastax_taxorgan", "number", "TO1").getLong("id");
        item1 = save("bd_taxitem", "number", "I1").getLong("id");
        item2 = save("bd_taxitem", "number", "I2").getLong("id");
    }

    /**
     * Sources are saved as ordinary rows with isxgm "0" and zero deducttax, so any relief counted
     * later was added by the engine. An sbbid of 0 leaves the source free of any declaration.
     */
    DynamicObject source(String type, long item, String q, String z, String ynse, long sbbid) {
        return save("tcret_yhs_tax_source_info", "declaretype", type, "org", org, "taxoffice", office, "taxitem", item,
                "skssqq", DateUtils.stringToDate(q), "skssqz", DateUtils.stringToDate(z), "ynse", new BigDecimal(ynse),
                "deducttax", BigDecimal.ZERO, "sbbid", sbbid, "isxgm", "0");
    }

    /**
     * The model targets declaration 88. The tests vary declaremonth and reliefPolicy, and an empty
     * policy means no relief.
     */
    EngineModel model(String q, String z, String reliefPolicy) {
        EngineModel m = new EngineModel(String.valueOf(org), q, z);
        m.addCustom("sbbid", 88L);
        m.addCustom("declaremonth", DateUtils.stringToDate("2024-04-01"));
        m.addCustom("taxoffice", String.valueOf(office));
        m.addCustom("reliefPolicy", reliefPolicy);
        return m;
    }

    /**
     * Adds deducttax over relief rows only, and returns zero for an empty list.
     */
    static BigDecimal relief(List<DynamicObject> rows) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject r : rows) {
            if ("1".equals(r.getString("isxgm"))) {
                sum = sum.add(r.getBigDecimal("deducttax"));
            }
        }
        return sum;
    }

    @Test
    public void perPeriodSourcesAreCopiedUnderTheDeclarationWithHalfRelief() {
        // Only the first two sources qualify: the third already belongs to declaration 99, the
        // fourth is in the next quarter and the fifth is per-time. The run makes two copies plus
        // two relief rows, and the relief of 80.50 is half of 100 + 61.
        source("aqsb", item1, "2024-01-01", "2024-03-31", "100", 0L);
        source("aqsb", item2, "2024-01-01", "2024-03-31", "61", 0L);
        source("aqsb", item1, "2024-01-01", "2024-03-31", "40", 99L);
        source("aqsb", item1, "2024-04-01", "2024-06-30", "70", 0L);
        source("acsb", item1, "2024-01-01", "2024-03-31", "30", 0L);
        new YhsaqEngineServiceImpl().runEngine(model("2024-01-01", "2024-03-31", "xgmnsr"));

        List<DynamicObject> rows = MemStore.all(TP);
        assertEquals(4, rows.size());
        for (DynamicObject r : rows) {
            assertEquals(88L, r.getLong("sbbid"));
        }
        assertEquals(new BigDecimal("80.50"), relief(rows));
    }

    @Test
    public void perTimeSourcesUpToTheMonthAreCopiedAndNoReliefWithoutPolicy() {
        source("acsb", item1, "2024-02-03", "2024-02-03", "30", 0L);
        source("acsb", item1, "2024-04-20", "2024-04-20", "50", 88L);
        source("acsb", item1, "2024-05-02", "2024-05-02", "70", 0L);
        // The per-time run takes sources from skssqq up to the declaration month 2024-04-25. The
        // May source is left out, while the one already under declaration 88 is kept.
        EngineModel m = model("2024-02-03", "2024-04-20", "");
        m.addCustom("declaremonth", DateUtils.stringToDate("2024-04-25"));
        new YhsacEngineServiceImpl().runEngine(m);

        List<DynamicObject> rows = MemStore.all(TP);
        assertEquals(2, rows.size());
        assertEquals(0, relief(rows).signum());
        // With the policy set, a rerun yields relief of 40.00, which is half of 30 + 50.
        m.addCustom("reliefPolicy", "xgmnsr");
        new YhsacEngineServiceImpl().runEngine(m);
        assertEquals(new BigDecimal("40.00"), relief(MemStore.all(TP)));
    }
}
