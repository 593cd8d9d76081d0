/*
 * Tests the edit form for one row of tdm_pollution_air_water opened by id: how the relief code
 * follows the concentration fields as they change, and which checks stop OK from saving. Each test
 * saves a row through the helper, opens the form on its id, edits fields on the model and clicks
 * btnok. It then reads the stored row back to see whether the edits reached it.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.HbsTestData.name;
import static kd.taxc.tcret.HbsTestData.org;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcret.common.constant.HbsConstant;

public class HbsFirstTaxAirTCFormPluginTest {
    private long org;
    private long so2;

    @Before
    public void seed() {
        // Clearing the in-memory store first keeps rows from earlier tests out of these lookups.
        MemStore.clear();
        org = org("O1", save("bastax_taxorgan", "number", "TO1").getLong("id"), "PW-1", "102");
        so2 = name("101211101", null);
        // Both relief codes are saved under the ids held in HbsConstant, so the form can find them
        // by those ids.
        save("tpo_hbs_jmxzdm", "id", HbsConstant.JMZCDM_ID_16064006, "number", "16064006");
        save("tpo_hbs_jmxzdm", "id", HbsConstant.JMZCDM_ID_16064007, "number", "16064007");
    }

    private long row(String template, Object... more) {
        // Base values every row starts with: the org, number P1, pollutant so2, unit tax 1.2,
        // concentrations bzndz 100, zgndz 90 and yjndz 80, and emissions 5.
        Object[] base = {"org", org, "number", "P1", "wrwmc", so2, "templatefrom", template, "dwse", new BigDecimal("1.2"),
            "bzndz", new BigDecimal("100"), "zgndz", new BigDecimal("90"), "yjndz", new BigDecimal("80"), "emissions", new BigDecimal("5")};
        // Appends the extra key/value pairs after the base ones, so a key repeated in more, such
        // as wrwmc, comes later in the array passed to save.
        Object[] all = new Object[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return save("tdm_pollution_air_water", all).getLong("id");
    }

    private FormView open(long id) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_hbs_airwater_edit");
        p.setCustomParam("pkmainid", id);
        return FormHost.open(p);
    }

    private static DynamicObject stored(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tdm_pollution_air_water");
    }

    @Test
    public void reliefCodeFollowsTheConcentrationsAndTheCorrectedRowIsSaved() {
        long id = row("1");
        FormView view = open(id);
        // The form shows the stored yjndz 80 as ydndz, and no relief code is set on open.
        assertEquals(new BigDecimal("80"), view.getModel().getValue("ydndz"));
        assertNull(view.getModel().getValue("jmxzdmhxmmc"));
        // With bzndz 100 and zgndz 90, lowering ydndz to 60 sets code 16064006 and lowering it to
        // 40 sets 16064007.
        view.getModel().setValue("ydndz", new BigDecimal("60"));
        assertEquals("16064006", ((DynamicObject) view.getModel().getValue("jmxzdmhxmmc")).getString("number"));
        view.getModel().setValue("ydndz", new BigDecimal("40"));
        assertEquals("16064007", ((DynamicObject) view.getModel().getValue("jmxzdmhxmmc")).getString("number"));
        // A zgndz of 120, above bzndz 100, clears the code. Putting it back to 95 brings code
        // 16064007 back for ydndz 40, as the saved row shows.
        view.getModel().setValue("zgndz", new BigDecimal("120"));
        assertNull(view.getModel().getValue("jmxzdmhxmmc"));
        view.getModel().setValue("zgndz", new BigDecimal("95"));
        view.getModel().setValue("fqfspfl", new BigDecimal("7"));
        ((Button) view.getControl("btnok")).click();

        assertTrue(view.isClosed());
        // The stored row holds the form's ydndz as yjndz and its fqfspfl as emissions.
        DynamicObject saved = stored(id);
        assertEquals(HbsConstant.JMZCDM_ID_16064007.longValue(), saved.getLong("jmxzdmhxmmc.id"));
        assertEquals(0, new BigDecimal("40").compareTo(saved.getBigDecimal("yjndz")));
        assertEquals(0, new BigDecimal("95").compareTo(saved.getBigDecimal("zgndz")));
        assertEquals(0, new BigDecimal("7").compareTo(saved.getBigDecimal("emissions")));
    }

    /**
     * Opens a fresh view on the row for each case, so one refusal's edit never carries into the
     * next. It then expects the last message to contain the given text and the form to stay open.
     */
    private void assertRefused(long id, String field, Object value, String message) {
        FormView view = open(id);
        view.getModel().setValue(field, value);
        ((Button) view.getControl("btnok")).click();
        assertTrue(view.getMessages().toString(), view.getMessages().get(view.getMessages().size() - 1).contains(message));
        assertEquals(false, view.isClosed());
    }

    @Test
    public void eachCheckRefusesItsCaseAndSavesNothing() {
        long one = row("1");
        assertRefused(one, "dwse", BigDecimal.ZERO, "单位税额");
        // Choosing 16064006 directly while ydndz is still 80 is refused.
        assertRefused(one, "jmxzdmhxmmc", HbsConstant.JMZCDM_ID_16064006, "不符合本减免政策要求");
        // A third relief code, saved under its own id outside HbsConstant, is refused with its own
        // message.
        save("tpo_hbs_jmxzdm", "id", 16064003L, "number", "16064003");
        assertRefused(one, "jmxzdmhxmmc", 16064003L, "城乡污水");
        assertRefused(row("5", "tzl", BigDecimal.ONE, "qcpwxs", BigDecimal.ONE), "tzl", new BigDecimal("-1"), "特征量");
        long colour = row("4", "wrwmc", name("101212302", null), "sdcbbs", BigDecimal.ONE);
        assertRefused(colour, "sdcbbs", BigDecimal.ZERO, "色度超标倍数");
        assertRefused(row("2", "wrwmc", name("405", null), "wrwdlz", BigDecimal.ONE), "wrwdlz", null, "污染当量值");
        // After every refusal the stored row still has unit tax 1.2 and no relief code, so none of
        // the cases saved anything.
        assertEquals(0, new BigDecimal("1.2").compareTo(stored(one).getBigDecimal("dwse")));
        assertNull(stored(one).get("jmxzdmhxmmc"));
    }
}
