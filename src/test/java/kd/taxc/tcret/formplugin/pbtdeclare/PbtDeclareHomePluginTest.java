/*
 * Drives the property and behaviour tax declaration wizard through its home form,
 * tcret_pbt_declare_home. seed stores an org whose tax main record is approved (status C) and
 * enabled, with a tax office, zero declaring switched on, and two pending stamp tax sources. The
 * sources are a March 2024 monthly item and a first-quarter 2024 item, both saved with sbbid 0.
 * newDeclarationWithItems opens the home for April 2024, creates a new declaration from the picker
 * and ticks both items into step 1. The tests then move through next, save, edit, submit, reset
 * and cancel, checking the temporary record tcret_declare_main_tp against the saved
 * tcret_declare_main. The home view is kept in a field so that release can close it after each
 * test.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class PbtDeclareHomePluginTest {
    /**
     * Ids from seed, used to set up and compare org and tax office values.
     */
    private long org;
    private long office;
    /**
     * Set only by tests that open the home, so release checks it for null.
     */
    private FormView home;

    @Before
    public void seed() {
        MemStore.clear();
        // User 1 is the user who later takes the edit lock; user 2 is switched in to be refused.
        RequestContext.get().setCurrUserId(1L);
        org = save("bos_org", "number", "O1", "name", "Org 1").getLong("id");
        office = save("bastax_taxorgan", "number", "TO").getLong("id");
        save("bastax_taxorg", "org", org);
        // Status C with enable 1 is the state that lets next go on;
        // earlyMonthAndUnauditedOrgAreRefused changes status to A to get a refusal.
        DynamicObject main = create("tctb_tax_main", "orgid", org, "taxorg", org, "status", "C", "enable", "1",
                "taxoffice", office, "registertime", DateUtils.stringToDate("2020-01-01"));
        main.getDynamicObjectCollection("yhsentity").addNew();
        SaveServiceHelper.save(new DynamicObject[]{main});
        // zero declaring on (the licence refuses): the stamp tax items of the month and of the season
        save("bos_appparameter", "appid", "tcret", "org", org, "zerodeclare", true);
        // Both periods end 2024-03-31, the month before the April 2024 declaration month used
        // below, so step 1 expects two rows.
        source("2024-03-01", "2024-03-31");
        source("2024-01-01", "2024-03-31");
    }

    @After
    public void release() {
        if (home != null) {
            home.close();
        }
    }

    private void source(String start, String end) {
        save("tcret_yhs_tax_source_info", "declaretype", "aqsb", "org", org, "taxoffice", office, "sbbid", 0L,
                "skssqq", DateUtils.stringToDate(start), "skssqz", DateUtils.stringToDate(end));
    }

    /** Opens the home for April 2024, creates a new declaration and ticks both pending items into step 1. */
    private FormView newDeclarationWithItems() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_pbt_declare_home");
        p.setCustomParam("orgid", String.valueOf(org));
        // 2024-04-15 falls in April 2024; one test later tries 2021-05-31 and expects this value
        // to be restored.
        p.setCustomParam("declaremonth", "2024-04-15");
        home = FormHost.open(p);
        FormView picker = home.getLastShownView();
        assertEquals("tcret_pbt_selectsbb", picker.getFormShowParameter().getFormId());
        ((Button) picker.getControl("newsbb")).click();
        FormView step1 = home.getLastShownView();
        step1.getControl("advcontoolbarap").itemClick("selectitems");
        FormView items = step1.getLastShownView();
        ((BillList) items.getControl("billlistap")).selectAll();
        ((Button) items.getControl("btnok")).click();
        return step1;
    }

    private DynamicObject nsrxx() {
        // The first stored tcvat_nsrxx row, which is the declaration header the wizard creates.
        return MemStore.all("tcvat_nsrxx").get(0);
    }

    @Test
    public void declaresThroughTheWizard() {
        FormView step1 = newDeclarationWithItems();
        // The tax office on the home is filled from the tax main record saved in seed.
        assertEquals(office, ((DynamicObject) home.getModel().getValue("taxoffice")).getLong("id"));
        assertEquals("EDIT", step1.getFormShowParameter().getStatus().name());
        assertEquals(2, step1.getModel().getEntryRowCount("entryentity"));

        // next moves from step 1 to the tcret_pbt_declare form and sets the temporary record's
        // status from "1" to "2".
        home.getControl("toolbarap").itemClick("next");
        assertEquals("tcret_pbt_declare", home.getLastShownView().getFormShowParameter().getFormId());
        DynamicObject editing = MemStore.all("tcret_declare_main_tp").get(0);
        assertEquals("2", editing.getString("status"));
        assertEquals(2, editing.getDynamicObjectCollection("entryentity").size());
        // The temporary record's sbbid equals the id of the tcvat_nsrxx header.
        assertEquals(editing.getLong("sbbid"), nsrxx().getLong("id"));

        // Clicking bar_save only starts the save; the save operation is then run explicitly to
        // reach the success message.
        home.getControl("toolbarap").itemClick("bar_save");
        home.invokeOperation("save");
        assertTrue(home.getMessages().contains("success: 保存成功"));
        DynamicObject saved = MemStore.all("tcret_declare_main").get(0);
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void anItemsLinkOpensTheTaxSourcesOfItsTaxType() {
        FormView step1 = newDeclarationWithItems();
        ((EntryGrid) step1.getControl("entryentity")).selectRowsChanged(Collections.singletonList(1), Collections.emptyList());
        step1.invokeOperation("taxsource");
        // The last shown form parameter is the list that the taxsource operation opened for the
        // selected row.
        FormShowParameter shown = step1.getShownForms().get(step1.getShownForms().size() - 1);
        // Selecting row 1 yields taxType yhsaq.
        assertEquals("yhsaq", shown.getCustomParam("taxType"));
        assertEquals("tcret_yhs_tax_source_info", ((ListShowParameter) shown).getBillFormId());
    }

    @Test
    public void editLockHoldsOffOtherUsersUntilCancelThenSubmit() {
        newDeclarationWithItems();
        home.getControl("toolbarap").itemClick("next");
        home.invokeOperation("save");
        // itemClick returns whether the toolbar allowed the click, which is how the lock is
        // observed.
        assertTrue(home.getControl("toolbarap").itemClick("bar_edit"));
        home.invokeOperation("edit");
        assertEquals("EDIT", home.getLastShownView().getFormShowParameter().getStatus().name());

        // While user 1 holds the edit lock, user 2 can neither submit nor edit and gets the
        // "正在编辑该记录" message.
        RequestContext.get().setCurrUserId(2L);
        assertEquals(false, home.getControl("toolbarap").itemClick("bar_submit"));
        assertEquals(false, home.getControl("toolbarap").itemClick("bar_edit"));
        assertTrue(home.getMessages().get(home.getMessages().size() - 1).contains("正在编辑该记录"));

        RequestContext.get().setCurrUserId(1L);
        // user 1 cancelling returns to VIEW and releases the lock, so the submit by user 2 then
        // goes through.
        home.getControl("toolbarap").itemClick("bar_cancel");
        assertEquals("VIEW", home.getLastShownView().getFormShowParameter().getStatus().name());
        RequestContext.get().setCurrUserId(2L);
        assertTrue(home.getControl("toolbarap").itemClick("bar_submit"));
        home.invokeOperation("submit");
        // Submitting sets billstatus B on the header, on the saved declaration, and taxstatus B on
        // its entry rows.
        assertEquals("B", nsrxx().getString("billstatus"));
        DynamicObject saved = MemStore.all("tcret_declare_main").get(0);
        assertEquals("B", saved.getString("billstatus"));
        assertEquals("B", saved.getDynamicObjectCollection("entryentity").get(0).getString("taxstatus"));
    }

    @Test
    public void earlyMonthAndUnauditedOrgAreRefused() {
        newDeclarationWithItems();
        // A month before June 2021 is refused with an error, and the field goes back to the
        // previous value.
        home.getModel().setValue("declaremonth", DateUtils.stringToDate("2021-05-31"));
        assertTrue(home.getMessages().contains("error: 财产和行为税纳税申报从2021年6月1日开始执行。"));
        assertEquals("2024-04-15", DateUtils.format(home.getModel().getValue("declaremonth")));

        DynamicObject main = MemStore.all("tctb_tax_main").get(0);
        // Status A on tax main makes next fail with the unaudited-org error, and the temporary
        // record stays at status "1".
        main.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[]{main});
        home.getControl("toolbarap").itemClick("next");
        assertTrue(home.getMessages().contains("error: 当前税务组织未审核或不可用，无法执行当前操作。"));
        assertEquals("1", MemStore.all("tcret_declare_main_tp").get(0).getString("status"));
    }

    @Test
    public void openedFromTheStampTaxSourcesItCreatesTheDeclarationWithTheirItems() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_pbt_declare_home");
        p.setCustomParam("orgid", String.valueOf(org));
        p.setCustomParam("declaremonth", "2024-04-15");
        // With generatefrom yhs, the picker and the item selection are skipped; step 1 opens in
        // EDIT with both pending items already added.
        p.setCustomParam("generatefrom", "yhs");
        home = FormHost.open(p);
        FormView step1 = home.getLastShownView();
        assertEquals("tcret_pbt_declareitem", step1.getFormShowParameter().getFormId());
        assertEquals("EDIT", step1.getFormShowParameter().getStatus().name());
        assertEquals(2, step1.getModel().getEntryRowCount("entryentity"));
        assertEquals(2, MemStore.all("tcret_declare_main_tp").get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void pickerLeavesOutItemsOfAnotherDeclarationAndNeedsATick() {
        // Another declaration (sbbid 1) of the same org and office, declared 2024-04-01, already
        // holds a yhsaq row for March 2024.
        DynamicObject other = create("tcret_declare_main", "sbbid", 1L, "org", org, "taxauthority", office, "billstatus", "A",
                "declaredate", DateUtils.stringToDate("2024-04-01"));
        DynamicObject row = other.getDynamicObjectCollection("entryentity").addNew();
        row.set("taxtype", "yhsaq");
        row.set("skssqq", DateUtils.stringToDate("2024-03-01"));
        row.set("skssqz", DateUtils.stringToDate("2024-03-31"));
        SaveServiceHelper.save(new DynamicObject[]{other});
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_pbt_declare_home");
        p.setCustomParam("orgid", String.valueOf(org));
        p.setCustomParam("declaremonth", "2024-04-15");
        home = FormHost.open(p);
        ((Button) home.getLastShownView().getControl("newsbb")).click();
        FormView step1 = home.getLastShownView();
        step1.getControl("advcontoolbarap").itemClick("selectitems");
        FormView items = step1.getLastShownView();
        // That declaration covers the monthly March item, so only the quarterly item is left to
        // pick.
        assertEquals(1, items.getModel().getEntryRowCount("entryentity"));
        assertEquals("season", items.getModel().getValue("taxlimit", 0));
        ((Button) items.getControl("btnok")).click();
        // btnok with no tick gives a tip and leaves the picker open.
        assertTrue(items.getMessages().contains("tip: 请选择待申报项目。"));
        assertFalse(items.isClosed());
        // the row stays for a tick after that
        ((BillList) items.getControl("billlistap")).selectAll();
        ((Button) items.getControl("btnok")).click();
        assertTrue(items.isClosed());
        assertEquals(1, step1.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void withoutTheSmallEnterpriseFlagNextAsksFirst() {
        FormView step1 = newDeclarationWithItems();
        // Blank isxxwlqy makes next ask for confirmation; the wizard stays on step 1 until the
        // answer is Yes.
        step1.getModel().setValue("isxxwlqy", "");
        home.getControl("toolbarap").itemClick("next");
        assertEquals("tcret_pbt_declareitem", home.getLastShownView().getFormShowParameter().getFormId());
        home.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertEquals("tcret_pbt_declare", home.getLastShownView().getFormShowParameter().getFormId());
        assertEquals("2", MemStore.all("tcret_declare_main_tp").get(0).getString("status"));
    }

    @Test
    public void resetClearsTheItemsAndCancellingChangesDropsTheEditedData() {
        newDeclarationWithItems();
        home.getControl("toolbarap").itemClick("next");
        home.getControl("toolbarap").itemClick("bar_reset");
        // Confirming reset empties the entry rows, puts the status back to "1" and returns to step
        // 1.
        home.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        DynamicObject editing = MemStore.all("tcret_declare_main_tp").get(0);
        assertEquals("1", editing.getString("status"));
        assertEquals(0, editing.getDynamicObjectCollection("entryentity").size());
        FormView step1 = home.getLastShownView();
        assertEquals("tcret_pbt_declareitem", step1.getFormShowParameter().getFormId());

        // Changing detaildeclare leaves unsaved edits, so cancel asks first; Yes deletes the
        // temporary record and returns the page to VIEW.
        step1.getModel().setValue("detaildeclare", "true");
        home.getControl("toolbarap").itemClick("bar_cancel");
        home.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertEquals(0, MemStore.all("tcret_declare_main_tp").size());
        assertEquals("VIEW", home.getLastShownView().getFormShowParameter().getStatus().name());
    }
}
