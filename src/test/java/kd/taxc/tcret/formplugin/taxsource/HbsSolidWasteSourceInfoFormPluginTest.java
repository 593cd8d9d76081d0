/*
 * Tests the batch form for monthly solid-waste rows: which pollutants it lists for a month, how
 * the row amounts are computed, and how a draft is kept, reloaded and turned into saved records.
 * Seed builds one org with a solid and an air pollutant category, unit taxes for two solid
 * pollutants, an active and an ended pollutant source, and earlier records for January and
 * February. The form is opened through the Screen subclass so each push of the entry to the client
 * is captured. The tests then act on the model and the toolbar as a user would.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate;
import static kd.taxc.tcret.HbsTestData.item;
import static kd.taxc.tcret.HbsTestData.name;
import static kd.taxc.tcret.HbsTestData.org;
import static kd.taxc.tcret.HbsTestData.row;
import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class HbsSolidWasteSourceInfoFormPluginTest {
    private long org;
    private long w1;
    private long w2;

    @Before
    public void seed() {
        MemStore.clear();
        long office = save("bastax_taxorgan", "number", "TO1").getLong("id");
        org = org("O1", office, "PW-1", "104");
        long solid = item("WRWZL", "104");
        long air = item("WRWZL", "102");
        item("GTFWWRMC", "101213001");
        item("GTFWWRMC", "101213002");
        // Sets the first two detail values of the second bizdef record to 25 and 30. The tests
        // expect these as the unit taxes of w1 and w2; for example, dwse is 25 on w1's row.
        DynamicObject def = MemStore.all("tpo_hbs_bizdef").get(1);
        def.getDynamicObjectCollection("entry_detail").get(0).set("value", new BigDecimal("25"));
        def.getDynamicObjectCollection("entry_detail").get(1).set("value", new BigDecimal("30"));
        SaveServiceHelper.save(new DynamicObject[]{def});
        save("tpo_hbs_jmxzdm", "number", "16064004");
        w1 = name("101213001", null);
        w2 = name("101213002", null);
        // Active source G1, from 2026-01-01, carries both solid pollutants and one air pollutant;
        // only the two solid ones are expected in the list.
        DynamicObject base = create("tcret_pollution_basedata", "org", org, "enable", "1", "number", "G1", "name", "yard",
                "pfknum", "K1", "pfksszgswjg", office, "startdate", stringToDate("2026-01-01"));
        row(base, "wrwlb", solid, "wrwmc", w1);
        row(base, "wrwlb", solid, "wrwmc", w2);
        row(base, "wrwlb", air, "wrwmc", name("101211101", null));
        SaveServiceHelper.save(new DynamicObject[]{base});
        // Source G0 ended on 2025-12-31, so its w1 line is not expected to add a third row for
        // March.
        DynamicObject ended = create("tcret_pollution_basedata", "org", org, "enable", "1", "number", "G0",
                "startdate", stringToDate("2025-01-01"), "enddate", stringToDate("2025-12-31"));
        row(ended, "wrwlb", solid, "wrwmc", w1);
        SaveServiceHelper.save(new DynamicObject[]{ended});
        // Records for January and February. The February one makes the default month March, and
        // its ccqk c2 is expected on w2's row.
        save("tdm_solid_waste_info", "org", org, "number", "G1", "wrwmc", w1, "month", stringToDate("2026-01-01"), "ccqk", "c1");
        save("tdm_solid_waste_info", "org", org, "number", "G1", "wrwmc", w2, "month", stringToDate("2026-02-01"), "ccqk", "c2");
    }

    /** The view with what its screen was shown: the entry rows each time the module pushes the entry to the client. */
    static class Screen extends FormView {
        /**
         * Each entry row is deep-copied, so later edits on the model do not change what was
         * captured.
         */
        final List<List<DynamicObject>> shown = new ArrayList<>();

        /**
         * Runs instead of rendering: the key is ignored and a snapshot of every entry row is kept.
         */
        @Override
        public void updateView(String key) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject r : getModel().getEntryEntity("entryentity")) {
                rows.add(r.deepCopy());
            }
            shown.add(rows);
        }
    }

    private Screen open(String status, String month) {
        return open(org, status, month);
    }

    private static Screen open(long org, String status, String month) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_hbs_solidwaste");
        p.setCustomParam("orgid", String.valueOf(org));
        p.setCustomParam("status", status);
        p.setCustomParam("month", month);
        // Opened directly on a Screen rather than through FormHost, so the updateView override
        // records what is shown.
        Screen view = new Screen();
        view.open(p, null);
        return view;
    }

    /**
     * The licence refuses the org (it is cleared with its list); the org is put back as it stood
     * before that check, then the user picks the month.
     */
    private void orgBehindTheLicenceAndMonth(IDataModel model, String month) {
        assertNull(model.getValue("taxorg"));
        assertEquals(0, model.getEntryRowCount("entryentity"));
        // The org is set and the month cleared inside an init block, so these sets count as
        // loading rather than user edits. Clearing the month makes the next set a change even
        // though March is already shown.
        model.beginInit();
        model.setValue("taxorg", org);
        model.setValue("taxmonth", null);
        model.endInit();
        model.setValue("taxmonth", stringToDate(month));
    }

    private static void edit(IDataModel model, int row, Object... values) {
        // Makes the row current, then sets the name/value pairs on that row in the order given.
        model.setEntryCurrentRowIndex("entryentity", row);
        for (int i = 0; i < values.length; i += 2) {
            model.setValue((String) values[i], values[i + 1], row);
        }
    }

    private static void assertDec(String expected, IDataModel model, String key, int row) {
        // compareTo ignores scale, so 5 and 5.00 both match.
        assertEquals(key, 0, new BigDecimal(expected).compareTo((BigDecimal) model.getValue(key, row)));
    }

    @Test
    public void uncollectedPollutantsAreComputedKeptAsDraftReloadedAndSaved() {
        Screen view = open("batchnew", null);
        IDataModel model = view.getModel();
        // With January and February on record, batchnew opens on March.
        assertEquals(stringToDate("2026-03-01"), model.getValue("taxmonth"));
        List<DynamicObject> listed = view.shown.get(0);
        assertEquals(2, listed.size());
        assertEquals(w1, listed.get(0).getLong("wrwmc.id"));
        assertEquals(0, new BigDecimal("25").compareTo(listed.get(0).getBigDecimal("dwse")));
        // w1 gets an empty ccqk although it has a January record; only w2's February value c2 is
        // carried over.
        assertEquals("", listed.get(0).getString("ccqk"));
        assertEquals("c2", listed.get(1).getString("ccqk"));

        orgBehindTheLicenceAndMonth(model, "2026-03-01");
        assertEquals(2, model.getEntryRowCount("entryentity"));
        // Row 0, w1 at a unit tax of 25. wrwpfl 5 matches 10 − 2 − 3. ynse 125 is 5 × 25. jmse 100
        // is 4 × 25 for the reused amount backed by a test report. bqybtse 15 is 125 − 100 − 10.
        edit(model, 0, "bydtfwcsl", new BigDecimal("10"), "bygtfwccl", new BigDecimal("2"), "bygtfwczl", new BigDecimal("3"),
                "testreport", true, "bygtfwzhlyl", new BigDecimal("4"), "bqyjse", new BigDecimal("10"));
        // Row 1, w2 at a unit tax of 30: with only 6 produced, bqybtse is 6 × 30 = 180.
        edit(model, 1, "bydtfwcsl", new BigDecimal("6"));
        assertDec("5", model, "wrwpfl", 0);
        assertDec("125", model, "ynse", 0);
        assertEquals("16064004", ((DynamicObject) model.getValue("taxdeduction", 0)).getString("number"));
        assertDec("100", model, "jmse", 0);
        assertDec("15", model, "bqybtse", 0);
        assertDec("180", model, "bqybtse", 1);

        ((Toolbar) view.getControl("toolbara")).itemClick("temporarystorage");
        assertEquals(1, MemStore.all("tdm_solidwaste_tp").size());
        assertEquals(2, MemStore.all("tdm_solidwaste_info_tp").size());

        // Reopening in draft mode for March reloads both rows with their computed amounts and
        // relief code, and locks the month.
        Screen draft = open("temporarystorage", "2026-03-01");
        List<DynamicObject> reloaded = draft.shown.get(0);
        assertEquals(2, reloaded.size());
        assertEquals(0, new BigDecimal("15").compareTo(reloaded.get(0).getBigDecimal("bqybtse")));
        assertEquals("16064004", reloaded.get(0).getDynamicObject("taxdeduction").getString("number"));
        assertFalse(draft.isEnable("taxmonth", -1));
        // A further batchnew open is warned that a draft already exists.
        assertTrue(open("batchnew", null).getMessages().toString().contains("已存在暂存数据"));

        ((Toolbar) view.getControl("toolbara")).itemClick("save");
        assertTrue(view.getMessages().toString(), view.isClosed());
        List<DynamicObject> saved = MemStore.all("tdm_solid_waste_info");
        assertEquals(4, saved.size());
        DynamicObject first = saved.get(2);
        assertEquals(w1, first.getLong("wrwmc.id"));
        assertEquals(stringToDate("2026-03-01"), first.getDate("month"));
        assertEquals(0, new BigDecimal("15").compareTo(first.getBigDecimal("bqybtse")));
        // The saved row is enabled and has a bill number assigned.
        assertEquals("1", first.getString("enable"));
        assertNotNull(first.getString("billno"));
        assertEquals(0, MemStore.all("tdm_solidwaste_tp").size());
        assertEquals(0, MemStore.all("tdm_solidwaste_info_tp").size());
    }

    @Test
    public void rowChecksRefuseTheSaveWithTheirMessages() {
        FormView view = open("batchnew", null);
        IDataModel model = view.getModel();
        orgBehindTheLicenceAndMonth(model, "2026-03-01");
        // Row 0 stores 12 out of 10 produced and has a negative amount paid. Row 1 reuses 4 with a
        // report, while 10 − 8 leaves only 2 discharged.
        edit(model, 0, "bydtfwcsl", new BigDecimal("10"), "bygtfwccl", new BigDecimal("12"), "bqyjse", new BigDecimal("-1"));
        edit(model, 1, "bydtfwcsl", new BigDecimal("10"), "testreport", true, "bygtfwzhlyl", new BigDecimal("4"), "bygtfwccl", new BigDecimal("8"));
        ((Toolbar) view.getControl("toolbara")).itemClick("save");

        // All three row failures must appear in the one error message, so the checks cover every
        // row before refusing.
        String error = view.getMessages().get(view.getMessages().size() - 1);
        assertTrue(error, error.startsWith("error: "));
        assertTrue(error, error.contains("bqyjse") && error.contains("不可为负数"));
        assertTrue(error, error.contains("bygtfwccl不可超过本月固体废物产生量"));
        assertTrue(error, error.contains("不可超过污染物排放量"));
        assertFalse(view.isClosed());
        // Only the two seeded records remain.
        assertEquals(2, MemStore.all("tdm_solid_waste_info").size());
    }

    @Test
    public void batchNewWarnsOfTheCurrentMonthsDraftOfAnOrgWithoutHistory() {
        // A new org with no office and no earlier records, and a draft dated the first day of the
        // current month. The expected warning shows that batchnew checks this month's draft when
        // there is no history.
        long fresh = org("O2", 0L, "PW-2", "104");
        save("tdm_solidwaste_tp", "org", fresh, "month", DateUtils.getFirstDateOfMonth(new java.util.Date()));
        Screen view = open(fresh, "batchnew", null);
        assertTrue(view.getMessages().toString(), view.getMessages().toString().contains("已存在暂存数据"));
    }
}
