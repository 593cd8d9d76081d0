/*
 * Tests the environmental tax sources. The engine registered as hbsaq collects air-water, solid
 * waste and noise rows for a quarter, and records each taken row in bdtaxr_source_mapping under
 * the declaration. HbsDeclareItemListServiceImpl offers a quarterly declare item, and
 * HbsUtils.filterPollutionAirWater cuts air-water rows per outlet and month. The seeded
 * tpo_hbs_bizdef_entry rows give pollutant kinds by number: water 101, air 102, solid 104, and sub
 * kinds 301 and 302.
 */
package kd.taxc.tcret.business.hbs;

import static kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcret.business.declare.declareitem.service.impl.HbsDeclareItemListServiceImpl;
import kd.taxc.tcret.common.utils.HbsUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

public class HbsSourceProviderTest {
    private long org;
    private long office;
    private long air;
    private long water;
    private long solid;
    private long w301;
    private long w302;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        office = save("bastax_taxorgan", "number", "TO1").getLong("id");
        water = save("tpo_hbs_bizdef_entry", "number", "101").getLong("id");
        air = save("tpo_hbs_bizdef_entry", "number", "102").getLong("id");
        solid = save("tpo_hbs_bizdef_entry", "number", "104").getLong("id");
        w301 = save("tpo_hbs_bizdef_entry", "number", "301").getLong("id");
        w302 = save("tpo_hbs_bizdef_entry", "number", "302").getLong("id");
    }

    /**
     * Saves an enabled source under both offices with sbbid 0, then applies the trailing
     * name/value pairs in more and saves again. The pairs must come in an even count, and a pair
     * can override a default such as enable or sbbid.
     */
    private long source(String entity, String number, long wrwlb, Long swrzl, Object wrwmc, String month, int dls, Object... more) {
        DynamicObject o = save(entity, "org", org, "enable", "1", "pfksszgswjg", office, "taxauthority", office, "number", number,
                "wrwlb", wrwlb, "swrzl", swrzl, "wrwmc", wrwmc, "month", stringToDate(month), "wrwdls", new BigDecimal(dls), "sbbid", 0L);
        for (int i = 0; i < more.length; i += 2) {
            o.set((String) more[i], more[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getLong("id");
    }

    @Test
    public void engineCollectsEnabledRowsOfEachKindAndMapsThemToTheDeclaration() {
        // For outlet P1 in January, four air rows weigh 40, 30, 10 and 20. Only the three largest,
        // a1, a2 and a4, are expected.
        long a1 = source("tdm_pollution_air_water", "P1", air, null, 1L, "2026-01-01", 40);
        long a2 = source("tdm_pollution_air_water", "P1", air, null, 2L, "2026-01-01", 30);
        source("tdm_pollution_air_water", "P1", air, null, 3L, "2026-01-01", 10);
        long a4 = source("tdm_pollution_air_water", "P1", air, null, 4L, "2026-01-01", 20);
        // These three are not taken: a disabled row, an April row outside the quarter, and a row
        // already under declaration 999.
        source("tdm_pollution_air_water", "P2", air, null, 5L, "2026-01-01", 50, "enable", "0");
        source("tdm_pollution_air_water", "P2", air, null, 6L, "2026-04-01", 50);
        source("tdm_pollution_air_water", "P2", air, null, 7L, "2026-02-01", 50, "sbbid", 999L);
        long s1 = source("tdm_solid_waste_info", "S1", solid, null, 8L, "2026-02-01", 5);
        // A solid waste row whose kind is air is not taken.
        source("tdm_solid_waste_info", "S2", air, null, 9L, "2026-02-01", 5);
        long n1 = source("tdm_noise_info", "N1", 0L, null, null, "2026-03-01", 1);

        EngineModel model = new EngineModel(String.valueOf(org), "2026-01-01", "2026-03-31");
        model.addCustom("sbbid", 77L);
        model.addCustom("taxoffice", String.valueOf(office));
        @SuppressWarnings("unchecked")
        List<DynamicObject> rows = (List<DynamicObject>) PbtDeclareUtil.getEngineService("hbsaq").runEngine(model).getData();

        assertEquals(new HashSet<>(Arrays.asList(a1, a2, a4, s1, n1)), ids(rows));
        Map<String, Set<Long>> mapped = new HashMap<>();
        // Each mapping row carries declaration 77. Grouping their source ids by entity name shows
        // that every taken row was mapped under its own entity.
        for (DynamicObject m : QueryServiceHelper.query("bdtaxr_source_mapping", "entityname,taxsourceid,sbbid", null)) {
            assertEquals(77L, m.getLong("sbbid"));
            mapped.computeIfAbsent(m.getString("entityname"), k -> new HashSet<>()).add(m.getLong("taxsourceid"));
        }
        assertEquals(new HashSet<>(Arrays.asList(a1, a2, a4)), mapped.get("tdm_pollution_air_water"));
        assertEquals(new HashSet<>(Arrays.asList(s1)), mapped.get("tdm_solid_waste_info"));
        assertEquals(new HashSet<>(Arrays.asList(n1)), mapped.get("tdm_noise_info"));
    }

    @Test
    public void declareItemIsBuiltOnlyInTheSeasonsFirstMonthWhenAnyKindHasRows() {
        source("tdm_noise_info", "N1", 0L, null, null, "2026-02-01", 1);
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(org));
        params.put("taxoffice", String.valueOf(office));
        // April is the first month of the second quarter, so the item declares the first quarter,
        // which holds the February noise row.
        params.put("declaremonth", "2026-04-01");
        HbsDeclareItemListServiceImpl service = new HbsDeclareItemListServiceImpl();

        DynamicObjectCollection items = service.queryList(params);
        assertEquals(1, items.size());
        assertEquals("hbsaq", items.get(0).getString("taxtype"));
        assertEquals("season", items.get(0).getString("taxlimit"));
        assertEquals(stringToDate("2026-01-01"), items.get(0).getDate("skssqq"));

        // May is not the first month of a season. July declares the second quarter, which has no
        // rows.
        params.put("declaremonth", "2026-05-01");
        assertEquals(0, service.queryList(params).size());
        params.put("declaremonth", "2026-07-01");
        assertEquals(0, service.queryList(params).size());
    }

    @Test
    public void airWaterRowsAreCutPerOutletAndMonthByPollutionEquivalent() {
        // Six January rows of outlet W1, sub kind 301, weigh 60 down to 55. The five largest are
        // kept and the sixth, 55, is cut.
        long[] keep = new long[8];
        for (int i = 0; i < 6; i++) {
            keep[i] = source("tdm_pollution_air_water", "W1", water, w301, 10L + i, "2026-01-05", 60 - i);
        }
        // A February row of the same outlet is in its own month group and is kept.
        long other = source("tdm_pollution_air_water", "W1", water, w301, 20L, "2026-02-01", 1);
        // For W2, sub kind 302, the expected set keeps the rows of 90, 70 and 60 and drops those
        // of 80 and 50. Here the cut is not simply by largest amount.
        long t1 = source("tdm_pollution_air_water", "W2", water, w302, 1215020474711792643L, "2026-01-01", 90);
        source("tdm_pollution_air_water", "W2", water, w302, 1215020474711792644L, "2026-01-01", 80);
        long t3 = source("tdm_pollution_air_water", "W2", water, w302, 31L, "2026-01-01", 70);
        long t4 = source("tdm_pollution_air_water", "W2", water, w302, 32L, "2026-01-01", 60);
        source("tdm_pollution_air_water", "W2", water, w302, 33L, "2026-01-01", 50);

        List<Long> ids = HbsUtils.filterPollutionAirWater(QueryServiceHelper.query("tdm_pollution_air_water",
                "id,number,month,wrwlb.number,swrzl.number,wrwdls,wrwmc.id", null));
        assertEquals(new HashSet<>(Arrays.asList(keep[0], keep[1], keep[2], keep[3], keep[4], other, t1, t3, t4)), new HashSet<>(ids));
    }

    /**
     * Collects the ids of the engine's result rows as a set, because their order is not checked.
     */
    private static Set<Long> ids(List<DynamicObject> rows) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject r : rows) {
            ids.add(r.getLong("id"));
        }
        return ids;
    }
}
