/*
 * Tests the tax statistics card on the app home page. The home form is opened once per test with
 * the org in its page cache. card writes the declare month into that same cache and opens
 * tcret_tax_statistics with home as parent. The card is expected to show a pie of each tax type's
 * net tax for that month, or an empty panel when there is none.
 */
package kd.taxc.tcret.formplugin.apphome;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TcretTaxStatisticsPluginTest {
    private long org;
    private FormView home;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_apphome");
        home = FormHost.open(p);
        home.getPageCache().put("org", String.valueOf(org));
    }

    private FormView card(String month) {
        home.getPageCache().put("declaremonth", month);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_tax_statistics");
        // The parent page id links the card to home, whose cache was just given the month.
        p.setParentPageId(home.getPageId());
        return FormHost.open(p);
    }

    /**
     * Saves one declaration dated 2024-04-10. Each of the four tax entities gets ybse as given and
     * jmse 1. The info row gets hjybse total + 10 and hjjmse 10, so tax minus relief is the same
     * at both levels. For example, 11, 21, 31, 41 give nets 10, 20, 30, 40 and a total of 100,
     * stored as 110 and 10.
     */
    private void declaration(long sbbid, String yhs, String fcscj, String fcscz, String tds) {
        save("tcret_declare_main", "org", org, "sbbid", sbbid, "declaredate", DateUtils.stringToDate("2024-04-10"));
        BigDecimal total = BigDecimal.ZERO;
        String[] entities = {"tcret_ccxws_zb_yhs", "tcret_ccxws_zb_fcs_cj", "tcret_ccxws_zb_fcs_cz", "tcret_ccxws_zb_tds"};
        String[] taxes = {yhs, fcscj, fcscz, tds};
        for (int i = 0; i < 4; i++) {
            BigDecimal tax = new BigDecimal(taxes[i]);
            save(entities[i], "sbbid", sbbid, "ybse", tax, "jmse", BigDecimal.ONE);
            total = total.add(tax).subtract(BigDecimal.ONE);
        }
        save("tcret_ccxws_info", "sbbid", sbbid, "hjybse", total.add(BigDecimal.TEN), "hjjmse", BigDecimal.TEN);
    }

    @Test
    public void piesTheMonthsTaxPerTaxTypeLeavingOutNegativeDeclarations() {
        declaration(1L, "11", "21", "31", "41");
        declaration(2L, "101", "1", "1", "1");
        // Declaration 3 has a negative amount, and none of its figures appear in the expected
        // values.
        declaration(3L, "-5", "500", "500", "500");
        FormView card = card("2024-04-01");
        PieChart chart = card.getControl("piechartap");
        List<ItemValue> data = chart.getSeries().get(0).getData();
        // From declarations 1 and 2, the first slice is 10 + 100 = 110, the second is 20 + 30 = 50
        // from both fcs entities, and the third is 40 from tds. The chart name carries the total
        // 200.00.
        assertEquals(new BigDecimal("110.00"), data.get(0).getValue());
        assertEquals(new BigDecimal("50.00"), data.get(1).getValue());
        assertEquals(new BigDecimal("40.00"), data.get(2).getValue());
        assertTrue(chart.getName().getLocaleValue().contains("200.00"));
        assertTrue(card.isVisible("flexpanelap1"));
        assertFalse(card.isVisible("typeemptypanel"));
    }

    @Test
    public void aMonthWithoutDeclarationsShowsTheEmptyPanel() {
        declaration(1L, "11", "21", "31", "41");
        // Every declaration is dated April, so May has none.
        FormView card = card("2024-05-01");
        assertTrue(card.isVisible("typeemptypanel"));
        assertFalse(card.isVisible("flexpanelap1"));
    }
}
