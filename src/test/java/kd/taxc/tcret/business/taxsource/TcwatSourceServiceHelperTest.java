/*
 * Checks the helper's water resource tax in three ways. A tiered source (qsxkzt 1) has its volume
 * split into bands against jhnqsl. A plain source (qsxkzt 0) is taxed at one rate times a
 * multiplier. The third case uses a per-item rate read from the source's item entries. Each test
 * builds the source in the in-memory store and compares band rows or totals with hand-worked
 * figures.
 */
package kd.taxc.tcret.business.taxsource;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Water resource tax of a tax source: tiered bands, the single rate, and the per-item rate. */
public class TcwatSourceServiceHelperTest {

    @Before
    public void clear() {
        // MemStore is emptied before each test so rows saved by one test never feed another.
        MemStore.clear();
    }

    private static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    /**
     * Turns one decimal column into plain strings with trailing zeros stripped, so a stored 20.00
     * matches an expected "20".
     */
    private static List<String> column(List<DynamicObject> rows, String field) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            out.add(row.getBigDecimal(field).stripTrailingZeros().toPlainString());
        }
        return out;
    }

    @Test
    public void tieredSourceSplitsTheVolumeIntoBands() {
        DynamicObject source = create("tdm_water_source_dj", "qsxkzt", "1", "sysl", d("2"), "jhnqsl", d("100"));
        DynamicObject step = source.getDynamicObjectCollection("entryentity").addNew();
        step.set("qslcjhbl", d("0.2"));
        step.set("cjhbbs1", d("1.5"));
        step.set("cjhbbs2", d("2"));
        SaveServiceHelper.save(new DynamicObject[]{source});
        // Prior cumulative volume 90 plus this period's 50 runs to 140 across the band bounds 0,
        // 100 and 120; the asserted 120 matches jhnqsl 100 raised by qslcjhbl 0.2.
        DynamicObject declared = create("tcwat_source", "taxsource_id", source.getLong("id"), "sqljqsl", d("90"), "bqqsl", d("50"));

        List<DynamicObject> rows = TcwatSourceServiceHelper.calculateWaterResourceDetails(7L, declared);

        assertEquals(Arrays.asList("0", "100", "120"), column(rows, "qslqjxx"));
        // Volume per band is 100−90=10, 120−100=20 and 140−120=20; tax per band is 10×2=20,
        // 20×2×1.5=60 and 20×2×2=80, which sum to the 160 checked below.
        assertEquals(Arrays.asList("10", "20", "20"), column(rows, "bqqsqgjl"));
        assertEquals(Arrays.asList("20", "60", "80"), column(rows, "gqjse"));
        // The sbbid passed in (7) is carried onto the rows, checked here on the last one.
        assertEquals(7L, rows.get(2).getLong("sbbid"));
        assertEquals(0, d("160").compareTo(TcwatSourceServiceHelper.calculateYnseForA(source, d("90"), d("50"))));
    }

    @Test
    public void plainSourceAndPerItemRate() {
        DynamicObject plain = create("tdm_water_source_dj", "qsxkzt", "0", "sysl", d("2"), "wblqszjs", d("1.5"));
        // Without bands the total is 50 × sysl 2 × wblqszjs 1.5 = 150.
        assertEquals(0, d("150").compareTo(TcwatSourceServiceHelper.calculateYnseForA(plain, d("0"), d("50"))));

        DynamicObject item1 = save("tcwat_zszm", "number", "Z1");
        DynamicObject item2 = save("tcwat_zszm", "number", "Z2");
        DynamicObject source = create("tdm_water_source_dj", "qsxkzt", "0");
        for (Object[] r : new Object[][]{{item1, "0.3", "0"}, {item2, "0.5", "0.1"}}) {
            DynamicObject row = source.getDynamicObjectCollection("entryentity1").addNew();
            row.set("zszm", r[0]);
            row.set("taxamount", d((String) r[1]));
            row.set("lossrate", d((String) r[2]));
        }
        SaveServiceHelper.save(new DynamicObject[]{source});
        // Looks up item2's entry row on the saved source, so the rate is 100 × (1 − lossrate 0.1)
        // × taxamount 0.5 = 45.
        DynamicObject config = TcwatSourceServiceHelper.getZszmConfig(item2, source);
        assertEquals(0, d("45").compareTo(TcwatSourceServiceHelper.calculateYnseForB(config, d("100"))));
        // A missing config yields zero rather than an exception.
        assertEquals(0, BigDecimal.ZERO.compareTo(TcwatSourceServiceHelper.calculateYnseForB(null, d("100"))));
    }
}
