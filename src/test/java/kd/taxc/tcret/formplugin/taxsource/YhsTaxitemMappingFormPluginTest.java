/*
 * Covers the tax item mapping bill. mapOrgs fills one item row, picks orgs through the bos_org
 * picker and saves, producing one mapping bill per call. The tests read MemStore for the saved
 * bill and its org entry, check that an org already held by another mapping is refused, and check
 * that removing an org waits for the confirm. The last test shows a saved mapping feeding the
 * automatic gather dialog, which then yields an extra prepay row for the org.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.YhsTestData.card;
import static kd.taxc.tcret.YhsTestData.d;
import static kd.taxc.tcret.YhsTestData.id;
import static kd.taxc.tcret.YhsTestData.item;
import static kd.taxc.tcret.YhsTestData.taxMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class YhsTaxitemMappingFormPluginTest {

    private static final String MAPPING = "tcret_taxitem_mapping";
    private long orgA;
    private long orgB;
    /**
     * Tax item "01008", created in seed and mapped by every call of mapOrgs.
     */
    private long lease;

    @Before
    public void seed() {
        // Cleared so that counts of MAPPING bills see only this test's saves.
        MemStore.clear();
        orgA = id("bos_org", "number", "A", "name", "Org A", "enable", "1");
        orgB = id("bos_org", "number", "B", "name", "Org B", "enable", "1");
        lease = item("01008", "0.001");
    }

    private FormView mapOrgs(Object... orgs) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(MAPPING);
        FormView view = FormHost.open(p);
        // The entry starts empty, so a row is created before its fields are set.
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("taxitem", lease, 0);
        view.getModel().setValue("precollectitem", "zl", 0);
        ((Control) view.getControl("vector_addorg")).click();
        // The add-org button opens a bos_org picker; returning the selected rows and then closing
        // the picker passes the orgs back into the mapping's org entry.
        ListView picker = (ListView) view.getLastShownView();
        assertEquals("bos_org", picker.getEntityId());
        picker.getBillList().setSelectedRows(orgs);
        picker.returnDataToParent(picker.getBillList().getSelectedRows());
        picker.close();
        // Save messages stay on the view that is returned, and the tests read them from it.
        view.invokeOperation("save");
        return view;
    }

    @Test
    public void itemsAreMappedToPickedOrgsAndSaved() {
        FormView view = mapOrgs(orgA, orgB);
        List<DynamicObject> saved = MemStore.all(MAPPING);
        assertEquals(view.getMessages().toString(), 1, saved.size());
        // The org entry keeps the picking order, so Org B, picked second, is row 1.
        assertEquals(2, saved.get(0).getDynamicObjectCollection("orgentryentity").size());
        assertEquals("Org B", saved.get(0).getDynamicObjectCollection("orgentryentity").get(1).getString("orgid.name"));
        assertEquals("01008", saved.get(0).getDynamicObjectCollection("entryentity").get(0).getString("taxitem.number"));
    }

    @Test
    public void orgOfAnotherMappingIsRefused() {
        mapOrgs(orgA);
        // Org A is already held by the first mapping, so the whole second save is refused with one
        // message naming it, even though Org B is free.
        FormView second = mapOrgs(orgB, orgA);
        assertEquals(1, MemStore.all(MAPPING).size());
        assertEquals(1, second.getMessages().size());
        assertTrue(second.getMessages().get(0), second.getMessages().get(0).contains("Org A"));
    }

    @Test
    public void orgIsRemovedOnlyAfterTheConfirm() {
        FormView view = mapOrgs(orgA, orgB);
        ((EntryGrid) view.getControl("orgentryentity")).selectRowsChanged(Arrays.asList(0), Arrays.asList(-1));
        // Row 0 (Org A) is selected; delete only raises a confirm naming it, and the row goes only
        // after Yes.
        view.invokeOperation("deleteorg");
        assertEquals(2, view.getModel().getEntryRowCount("orgentryentity"));
        assertTrue(view.getConfirms().get(0).message.contains("Org A"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, view.getModel().getEntryRowCount("orgentryentity"));
        assertEquals("Org B", view.getModel().getEntryRowEntity("orgentryentity", 0).getString("orgid.name"));
    }

    @Test
    public void savedMappingGivesTheAutoFetchItsPrepayRow() {
        mapOrgs(orgA);
        long office = id("bastax_taxorgan", "number", "TO");
        // A monthly tax card with declare type aqsb for the leased item on orgA's tax main record.
        card(taxMain(orgA, office), lease, "month", "aqsb", null);
        // App parameters that switch on the prepay and hire options for orgA.
        save("bos_appparameter", "appid", "tcret", "org", orgA, "prepay", true, "hire", true);
        // A prepay declaration in billstatus C for March 2024 with serial D1; the project account
        // below matches it through declareserialno.
        save("tcvat_prepay_declare_bill", "org", orgA, "billstatus", "C", "skssqq", d("2024-03-01"), "skssqz", d("2024-03-31"),
                "declareserialno", "D1");
        DynamicObject account = create("tcvat_project_account", "orgid", orgA, "declareserialno", "D1", "prepaytype", "czbdc",
                "taxoffice", office);
        // The entry row is added before SaveServiceHelper.save, so the stored account includes its
        // tax type.
        account.getDynamicObjectCollection("entryentity").addNew().set("taxtype", "\u5370\u82b1\u7a0e");
        SaveServiceHelper.save(new DynamicObject[]{account});
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_yhssycj_comfirm");
        p.setCustomParam("org", String.valueOf(orgA));
        FormView gather = FormHost.open(p);
        // Gathering on 2024-04-10 gives two rows: the mapped item's own row and a second row with
        // paytype ydjn.
        gather.getModel().setValue("date", d("2024-04-10"));
        assertEquals(2, gather.getModel().getEntryRowCount("entryentity"));
        assertEquals("ydjn", gather.getModel().getEntryRowEntity("entryentity", 1).getString("paytype"));
    }
}
