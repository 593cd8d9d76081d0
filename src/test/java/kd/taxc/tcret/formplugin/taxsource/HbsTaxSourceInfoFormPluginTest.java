/*
 * Tests the batch form that enters air and water pollution rows on tabs, with a child view for
 * each template chosen in the type field. Seed builds an org for categories 101 and 102 with one
 * record for January 2026, so batchnew defaults to February. Tests fill rows on the child tab
 * models, then use the header toolbar to keep a draft or save. They read the store to see what was
 * written, refused or removed.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate;
import static kd.taxc.tcret.HbsTestData.item;
import static kd.taxc.tcret.HbsTestData.name;
import static kd.taxc.tcret.HbsTestData.org;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.common.constant.HbsConstant;

public class HbsTaxSourceInfoFormPluginTest {
    private long org;
    private long office;
    private long air;
    private long so2;
    private long nox;

    @Before
    public void seed() {
        MemStore.clear();
        office = save("bastax_taxorgan", "number", "TO1").getLong("id");
        org = org("O1", office, "PW-1", "101,102");
        air = item("WRWZL", "102");
        so2 = name("101211101", null);
        nox = name("101211102", null);
        save("tpo_hbs_jmxzdm", "id", HbsConstant.JMZCDM_ID_16064006, "number", "16064006");
        // The January record, numbered P0, makes February the default month; it is the one record
        // a refused save must leave alone.
        save("tdm_pollution_air_water", "org", org, "number", "P0", "month", stringToDate("2026-01-01"));
    }

    private FormView open(String status, String month) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_hbs_airwater_batch");
        p.setCustomParam("orgid", String.valueOf(org));
        p.setCustomParam("status", status);
        p.setCustomParam("month", month);
        return FormHost.open(p);
    }

    private static IDataModel tab(FormView view, String tab) {
        // Each tab's child view is found by the page id the parent keeps in its page cache under
        // loadtb- plus the tab key.
        return FormView.find(view.getPageCache().get("loadtb-" + tab)).getModel();
    }

    private void row(IDataModel tab, Object... values) {
        // Adds an entry row and sets the base values, then the caller's pairs, so a caller's value
        // replaces a base one with the same key, such as number.
        int r = tab.createNewEntryRow("entryentity");
        // Base row: source 1 numbered P1 at the seeded office, category air, unit tax 1.2, with
        // ynse 3.6 matching 1.2 × 3.
        Object[] base = {"pwkid", 1L, "number", "P1", "name", "stack", "pfksszgswjg", office, "wrwlb", air, "dwse", new BigDecimal("1.2"),
            "wrwdlz", new BigDecimal("0.95"), "wrwpfl", new BigDecimal("2"), "wrwdls", new BigDecimal("3"), "ynse", new BigDecimal("3.6")};
        for (Object[] vs : new Object[][]{base, values}) {
            for (int i = 0; i < vs.length; i += 2) {
                tab.setValue((String) vs[i], vs[i + 1], r);
            }
        }
    }

    private void monitored(IDataModel tab, long wrwmc, String ydndz) {
        // A monitored row: flow 100, measured 10, the given ydndz, zgndz 12 and bzndz 20.
        row(tab, "wrwmc", wrwmc, "fqfspfl", new BigDecimal("100"), "scndz", new BigDecimal("10"), "ydndz", new BigDecimal(ydndz),
                "zgndz", new BigDecimal("12"), "bzndz", new BigDecimal("20"));
    }

    @Test
    public void rowsOfTheChosenTabsAreDraftedThenSavedAndTheDraftDeleted() {
        FormView view = open("batchnew", null);
        // Only January is on record, so batchnew opens on February.
        assertEquals(stringToDate("2026-02-01"), view.getModel().getValue("taxmonth"));
        view.getModel().setValue("type", "first,second");
        monitored(tab(view, "first"), so2, "10");
        monitored(tab(view, "first"), nox, "11");
        row(tab(view, "second"), "wrwmc", nox, "number", "P2", "wrwdw", "kg", "jsjcdw", "t", "jsjc", new BigDecimal("5"),
                "syxs", "cwxs", "cwxs", new BigDecimal("0.4"));

        ((Toolbar) view.getControl("toolbara")).itemClick("temporarystorage");
        assertEquals(3, MemStore.all("tdm_pollute_airwater_tp").size());
        assertEquals(1, MemStore.all("tdm_airwater_tp").size());
        FormView draft = open("temporarystorage", "2026-02-01");
        assertEquals(stringToDate("2026-02-01"), draft.getModel().getValue("taxmonth"));
        // In draft mode the org is locked and the first tab reloads with its two rows.
        assertFalse(draft.isEnable("org", -1));
        assertEquals(2, tab(draft, "first").getEntryRowCount("entryentity"));
        // The type is set again before the second tab is read, and that tab then shows the drafted
        // kg unit.
        draft.getModel().setValue("type", "first,second");
        assertEquals("kg", tab(draft, "second").getValue("wrwdw", 0));

        ((Toolbar) draft.getControl("toolbara")).itemClick("save");
        assertTrue(draft.getMessages().toString(), draft.isClosed());
        // Four records: the January seed plus the three rows. The first monitored row has template
        // 1, month February and emissions 100 taken from its flow. The coefficient row has
        // template 2 with syxs cwxs, and is enabled and numbered.
        List<DynamicObject> saved = MemStore.all("tdm_pollution_air_water");
        assertEquals(4, saved.size());
        assertEquals("1", saved.get(1).getString("templatefrom"));
        assertEquals(stringToDate("2026-02-01"), saved.get(1).getDate("month"));
        assertEquals(0, new BigDecimal("100").compareTo(saved.get(1).getBigDecimal("emissions")));
        assertEquals("2", saved.get(3).getString("templatefrom"));
        assertEquals("cwxs", saved.get(3).getString("syxs"));
        assertEquals("1", saved.get(3).getString("enable"));
        assertTrue(saved.get(3).getString("billno") != null && !saved.get(3).getString("billno").isEmpty());
        // Both draft stores are empty after the save.
        assertEquals(0, MemStore.all("tdm_pollute_airwater_tp").size());
        assertEquals(0, MemStore.all("tdm_airwater_tp").size());
    }

    /**
     * Clicks save, expects the form to stay open with only the seeded record stored, and returns
     * the last message.
     */
    private String saveRefused(FormView view) {
        ((Toolbar) view.getControl("toolbara")).itemClick("save");
        assertFalse(view.isClosed());
        assertEquals(1, MemStore.all("tdm_pollution_air_water").size());
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    public void requiredPositiveReliefCodeAndOnlyOneRulesRefuseTheSave() {
        FormView view = open("batchnew", null);
        view.getModel().setValue("type", "first");
        IDataModel first = tab(view, "first");
        monitored(first, so2, "10");
        // Three faults on row 1 at once: a blank measured value, a negative amount paid and a zero
        // unit tax. Each is expected as its own line in the message.
        first.setValue("scndz", null, 0);
        first.setValue("bqyjse", new BigDecimal("-1"), 0);
        first.setValue("dwse", BigDecimal.ZERO, 0);
        String error = saveRefused(view);
        assertTrue(error, error.contains("第1行：请按要求填写\"实测浓度值\";"));
        assertTrue(error, error.contains("第1行：以下字段不可为负数\"本期已缴税额\";"));
        assertTrue(error, error.contains("第1行：以下字段录入的值需要大于0\"单位税额\";"));

        first.setValue("scndz", new BigDecimal("10"), 0);
        first.setValue("bqyjse", BigDecimal.ZERO, 0);
        first.setValue("dwse", BigDecimal.ONE, 0);
        // Relief code 16064006 with ydndz raised to 15 is refused with the relief-policy message.
        first.setValue("jmxzdmhxmmc", HbsConstant.JMZCDM_ID_16064006, 0);
        first.setValue("ydndz", new BigDecimal("15"), 0);
        assertTrue(saveRefused(view).contains("不满足减免税政策条件"));

        first.setValue("jmxzdmhxmmc", null, 0);
        // A stored record for the same org, February, so2 and air category, with number1 1
        // matching the row's pwkid 1. The save is refused as a duplicate and the count stays at
        // two.
        save("tdm_pollution_air_water", "org", org, "month", stringToDate("2026-02-01"), "number1", 1L, "wrwmc", so2, "wrwlb", air);
        assertEquals(2, MemStore.all("tdm_pollution_air_water").size());
        ((Toolbar) view.getControl("toolbara")).itemClick("save");
        assertTrue(view.getMessages().toString().contains("已存在相同组织"));
        assertEquals(2, MemStore.all("tdm_pollution_air_water").size());
    }

    @Test
    public void coefficientAndSamplingTabsHaveTheirOwnReliefAndEquivalentRules() {
        FormView view = open("batchnew", null);
        view.getModel().setValue("type", "second,five");
        // A second-tab row given 16064006 is refused with that code's scope message.
        row(tab(view, "second"), "wrwmc", nox, "wrwdw", "kg", "jsjcdw", "t", "jsjc", BigDecimal.ONE, "syxs", "cwxs", "cwxs",
                BigDecimal.ONE, "jmxzdmhxmmc", HbsConstant.JMZCDM_ID_16064006);
        assertTrue(saveRefused(view).contains("该减免政策仅适用于"));

        tab(view, "second").setValue("jmxzdmhxmmc", null, 0);
        // Once the second tab's code is cleared, a five-tab row with no wrwdlz is refused with a
        // row-numbered message.
        row(tab(view, "five"), "wrwmc", so2, "qcwrwdw", "kg", "tzl", BigDecimal.ONE, "qcpwxs", BigDecimal.ONE, "wrwdlz", null);
        assertTrue(saveRefused(view).contains("第1行：请先在税务政策运维维护"));
    }

    @Test
    public void anOrgWithoutTheEnvironmentalCardIsRefusedAndAnotherMovesTheMonth() {
        FormView view = open("batchnew", null);
        // An enabled org with a tax main record but not built by the org helper. Choosing it is
        // refused, and the form goes back to the seeded org with a message naming hjbhs.
        long noCard = save("bos_org", "number", "O3", "enable", "1").getLong("id");
        save("tctb_tax_main", "orgid", noCard, "status", "C", "enable", "1");
        view.getModel().setValue("org", noCard);
        assertEquals(org, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertTrue(view.getMessages().toString().contains("hjbhs"));

        long other = org("O4", office, "PW-4", "102");
        // Another org with a May record and a June draft: choosing it moves the month to June and
        // warns of the draft.
        save("tdm_pollution_air_water", "org", other, "number", "Q0", "month", stringToDate("2026-05-01"));
        save("tdm_airwater_tp", "org", other, "month", stringToDate("2026-06-01"));
        view.getModel().setValue("org", other);
        assertEquals(stringToDate("2026-06-01"), view.getModel().getValue("taxmonth"));
        assertTrue(view.getMessages().toString().contains("已存在暂存数据"));
    }
}
