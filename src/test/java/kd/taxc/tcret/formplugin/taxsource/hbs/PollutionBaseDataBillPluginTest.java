/*
 * Exercises the pollution base data bill. The bill fills header fields from the chosen org, and
 * each entry row's category, water kind, pollutant name and calculation method drive one another.
 * Confirms are raised before a change clears a row, F7 lists are filtered by the row and by the
 * org's tax card, and save checks refuse bad data. seed builds one org whose tax card holds permit
 * PW-1 and categories 101 to 104, items of the types WRWZL, SWRWZL, NOTMATCH and WRWPFLJSFF, and
 * two pollutant names, and it makes that org the request org. The f7 helper applies an F7's
 * filters to MemStore itself, so the listed numbers can be compared.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import static kd.taxc.tcret.HbsTestData.item;
import static kd.taxc.tcret.HbsTestData.name;
import static kd.taxc.tcret.HbsTestData.org;
import static kd.taxc.tcret.HbsTestData.sharePlan;
import static java.util.Arrays.asList;
import static kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListFilterParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.datamodel.IDataModel;

public class PollutionBaseDataBillPluginTest {
    /**
     * Ids of records created in seed; the item type and number of each are set there.
     */
    private long office;
    private long org1;
    private long water;
    private long air;
    private long noise;
    private long solid;
    private long k301;
    private long k304;
    private long m201;
    private long so2;
    private long hg;

    @Before
    public void seed() {
        MemStore.clear();
        office = save("bastax_taxorgan", "number", "TO1").getLong("id");
        org1 = org("O1", office, "PW-1", "101,102,103,104");
        // zerodeclare on the app parameter lets org1 pass the licence guard; one test removes it
        // to watch the guard clear the org.
        save("bos_appparameter", "appid", "tcret", "org", org1, "zerodeclare", true);
        water = item("WRWZL", "101");
        air = item("WRWZL", "102");
        noise = item("WRWZL", "103");
        solid = item("WRWZL", "104");
        k301 = item("SWRWZL", "301");
        k304 = item("SWRWZL", "304");
        // Item 408 of type NOTMATCH is expected as the water kind of solid rows, and its number is
        // expected as the name of noise rows.
        item("NOTMATCH", "408");
        m201 = item("WRWPFLJSFF", "201");
        // 202, 205 and 206 keep no id, because they appear only as expected numbers in F7 lists
        // and in auto-filled methods.
        item("WRWPFLJSFF", "202");
        item("WRWPFLJSFF", "205");
        item("WRWPFLJSFF", "206");
        so2 = name("101211101", null);
        hg = name("101212101", null);
        // The request org decides the bill's default org.
        RequestContext.get().setOrgId(org1);
    }

    private FormView open() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcret_pollution_basedata");
        return FormHost.open(p);
    }

    /**
     * Returns the number of a base data field in a row, or null when the field is empty.
     */
    private static String number(IDataModel model, String key, int row) {
        DynamicObject o = (DynamicObject) model.getValue(key, row);
        return o == null ? null : o.getString("number");
    }

    @Test
    public void newBillTakesOrgDataAndSavesMixedCategoriesAfterConfirm() {
        // The sharing plan makes accountorg visible and bizdimensiontype hidden.
        sharePlan(org1, "accountorg");
        FormView view = open();
        IDataModel model = view.getModel();
        assertTrue(view.isVisible("accountorg"));
        assertFalse(view.isVisible("bizdimensiontype"));
        // Picking accountorg copies it into org, copies its address into scjyszx and copies its
        // tax office into pfksszgswjg.
        model.setValue("accountorg", org1);
        assertEquals(org1, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertEquals("addr-O1", model.getValue("scjyszx"));
        assertEquals(office, ((DynamicObject) model.getValue("pfksszgswjg")).getLong("id"));

        airRow(model);
        model.createNewEntryRow("entryentity");
        // A second row with the solid category; picking its name fills in kind 408 and method 206.
        model.setValue("wrwlb", solid, 1);
        model.setValue("wrwmc", name("101213001", null), 1);
        assertEquals("408", number(model, "swrwzl", 1));
        assertEquals("206", number(model, "wrwpfljsff", 1));
        // The start date snaps to the first day of its month, so 2026-01-15 becomes 2026-01-01.
        model.setValue("startdate", stringToDate("2026-01-15"));
        assertEquals(stringToDate("2026-01-01"), model.getValue("startdate"));

        // Rows of different categories raise a confirm, and nothing is stored until the answer is
        // Yes.
        view.invokeOperation("save");
        assertEquals(0, MemStore.all("tcret_pollution_basedata").size());
        assertEquals("savecheckwrwlbandwrwjsff", view.getConfirms().get(0).listener.getCallBackId());
        view.answerConfirm(MessageBoxResult.Yes);

        List<DynamicObject> saved = MemStore.all("tcret_pollution_basedata");
        assertEquals(view.getMessages().toString(), 1, saved.size());
        assertEquals(2, saved.get(0).getDynamicObjectCollection("entryentity").size());
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).startsWith("success"));
    }

    @Test
    public void changingCategoryOrWaterKindAsksAndClearsTheRowOnYes() {
        FormView view = open();
        IDataModel model = view.getModel();
        airRow(model);
        // Changing the category of a filled row asks first under callback switchwrwlb; Yes clears
        // the name and refills the kind and method for solid.
        model.setValue("wrwlb", solid, 0);
        assertEquals("switchwrwlb", view.getConfirms().get(0).listener.getCallBackId());
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(model.getValue("wrwmc", 0));
        assertEquals("206", number(model, "wrwpfljsff", 0));
        assertEquals("408", number(model, "swrwzl", 0));

        model.setValue("wrwlb", water, 0);
        // Confirm 1 belongs to the switch to water, and Yes clears the row for the new category.
        view.answerConfirm(MessageBoxResult.Yes);
        model.setValue("swrwzl", k301, 0);
        model.setValue("wrwmc", hg, 0);
        // The confirm for this kind change is at index 2, so setting k301 on a row with no kind
        // and picking the name raised no confirm. Yes clears the name and sets method 205 for kind
        // 304.
        model.setValue("swrwzl", k304, 0);
        assertEquals("switchswrwzl", view.getConfirms().get(2).listener.getCallBackId());
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(model.getValue("wrwmc", 0));
        assertEquals("205", number(model, "wrwpfljsff", 0));
    }

    @Test
    public void cancellingASwitchPutsThePreviousCategoryOrWaterKindBack() {
        FormView view = open();
        IDataModel model = view.getModel();
        model.createNewEntryRow("entryentity");
        model.setValue("wrwlb", water, 0);
        model.setValue("swrwzl", k301, 0);
        model.setValue("swrwzl", k304, 0);
        // Cancel puts kind 301 back and leaves category 101 untouched.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("301", number(model, "swrwzl", 0));
        assertEquals("101", number(model, "wrwlb", 0));
        model.setValue("wrwlb", air, 0);
        // Cancelling the category switch keeps water and kind 301, and no message is shown at any
        // point.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("101", number(model, "wrwlb", 0));
        assertEquals("301", number(model, "swrwzl", 0));
        assertEquals(view.getMessages().toString(), 0, view.getMessages().size());
    }

    @Test
    public void loginOrgWithoutTaxOrgGivesAPermittedTaxOrgAndTheLicenceClearsItWithoutZeroDeclare() {
        long plain = save("bos_org", "number", "O0").getLong("id");
        // The login org has no tax org record, so the bill falls back to org1, a permitted tax
        // org.
        RequestContext.get().setOrgId(plain);
        assertEquals(org1, ((DynamicObject) open().getModel().getValue("org")).getLong("id"));

        // Removing every app parameter takes away zerodeclare, so the licence check then leaves
        // org and address empty.
        MemStore.all("bos_appparameter").forEach(p -> MemStore.remove("bos_appparameter", p.getPkValue()));
        FormView view = open();
        assertNull(view.getModel().getValue("org"));
        assertNull(view.getModel().getValue("scjyszx"));
    }

    @Test
    public void categoryMissingFromTheTaxCardIsRefused() {
        // A fresh store: org O2's card holds only category 102, so noise (103) is not on it.
        MemStore.clear();
        org1 = org("O2", office, "PW-2", "102");
        save("bos_appparameter", "appid", "tcret", "org", org1, "zerodeclare", true);
        noise = item("WRWZL", "103");
        RequestContext.get().setOrgId(org1);
        FormView view = open();
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("wrwlb", noise, 0);
        // The pick is rolled back, and a message containing the expected text is raised.
        assertNull(view.getModel().getValue("wrwlb", 0));
        assertTrue(view.getMessages().toString().contains("税种卡片中未包含"));
    }

    /**
     * Opens the F7 of field key for the given row and adds any messages raised while opening it to
     * tips. It returns null when the F7 was cancelled; otherwise it returns the numbers of the
     * stored records of the list's entity that pass every QFilter, plus the list filter when one
     * is set. Matching is done in memory through QFilter.test.
     */
    private List<String> f7(FormView view, String key, int row, List<String> tips) {
        int before = view.getMessages().size();
        BeforeF7SelectEvent evt = ((BasedataEdit) view.getControl(key)).openF7(row);
        tips.addAll(view.getMessages().subList(before, view.getMessages().size()));
        if (evt.isCancel()) {
            return null;
        }
        ListFilterParameter lf = evt.getFormShowParameter().getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(lf.getQFilters());
        if (lf.getFilter() != null) {
            filters.add(lf.getFilter());
        }
        List<String> numbers = new ArrayList<>();
        for (DynamicObject o : MemStore.all(evt.getFormShowParameter().getBillFormId())) {
            boolean ok = true;
            for (QFilter f : filters) {
                // Because of &&, once one filter fails the remaining filters are not tested for
                // that record.
                ok = ok && f.test(o);
            }
            if (ok) {
                numbers.add(o.getString("number"));
            }
        }
        return numbers;
    }

    @Test
    public void f7ListsAreFilteredByTheRowAndTheTaxCard() {
        // ph gets one child and a second parent gets its own; only ph's child may show under zszm.
        long ph = name("101212301", null);
        name("10121230101", ph);
        name("10121230201", name("101212302", null));
        FormView view = open();
        IDataModel model = view.getModel();
        List<String> tips = new ArrayList<>();
        model.createNewEntryRow("entryentity");
        // With no category yet, both the name F7 and the zszm F7 are refused, each with a tip.
        assertNull(f7(view, "wrwmc", 0, tips));
        assertNull(f7(view, "zszm", 0, tips));
        model.setValue("wrwlb", water, 0);
        // The category alone is not enough for the name F7, which gives the third tip.
        assertNull(f7(view, "wrwmc", 0, tips));
        assertEquals(3, tips.size());
        // The kind list holds only 301 and 304; item 408, of type NOTMATCH, is left out.
        assertEquals(asList("301", "304"), f7(view, "swrwzl", 0, tips));
        model.setValue("swrwzl", k304, 0);
        // With kind 304, the method list narrows to 205.
        assertEquals(asList("205"), f7(view, "wrwpfljsff", 0, tips));
        model.setValue("swrwzl", k301, 0);
        // Names are filtered by kind 301, so only hg's number is listed and neither so2's nor
        // ph's.
        assertEquals(asList("101212101"), f7(view, "wrwmc", 0, tips));
        model.setValue("wrwmc", ph, 0);
        // zszm lists only the children of the chosen name, so the second parent's child is left
        // out.
        assertEquals(asList("10121230101"), f7(view, "zszm", 0, tips));

        model.setValue("wrwlb", noise, 0);
        view.answerConfirm(MessageBoxResult.Yes);
        // After the confirmed switch to noise, the method list is 201 and 202, and the name is
        // filled with number 408.
        assertEquals(asList("201", "202"), f7(view, "wrwpfljsff", 0, tips));
        assertEquals("408", number(model, "wrwmc", 0));

        BeforeF7SelectEvent permits = ((BasedataEdit) view.getControl("pwxkznum")).openF7(-1);
        DynamicObject card = MemStore.all("tctb_tax_main").get(0).getDynamicObjectCollection("hjbhsentity").get(0);
        // The permit F7's first filter accepts the permit row of the org's tax card.
        assertTrue(permits.getFormShowParameter().getListFilterParameter().getQFilters().get(0).test(card));
        model.setValue("org", null);
        // Without an org, the category F7 is refused, giving the fourth tip.
        assertNull(f7(view, "wrwlb", 0, tips));
        assertEquals(4, tips.size());
    }

    @Test
    public void permitThatTheTaxCardDoesNotHoldIsRefused() {
        FormView view = open();
        IDataModel model = view.getModel();
        airRow(model);
        // Permit PW-9 is not on the tax card, so the save is refused and nothing is stored.
        model.setValue("pwxkznum", save("tctb_pwxkz", "number", "PW-9").getLong("id"));
        view.invokeOperation("save");
        assertEquals(0, MemStore.all("tcret_pollution_basedata").size());
        assertTrue(view.getMessages().toString(), view.getMessages().toString().contains("排污许可证编号"));
    }

    /**
     * Fills row 0 with the air category, so2 as name and method m201, a row that passes the
     * checks; it expects the entry to be empty so that the new row is row 0.
     */
    private void airRow(IDataModel model) {
        model.createNewEntryRow("entryentity");
        model.setValue("wrwlb", air, 0);
        model.setValue("wrwmc", so2, 0);
        model.setValue("wrwpfljsff", m201, 0);
    }
}
