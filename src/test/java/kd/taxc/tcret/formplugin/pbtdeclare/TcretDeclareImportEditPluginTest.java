/*
 * Tests the declaration import and edit form, tcret_declare_importedit, opened with an sbbid and a
 * JSON-serialised DeclareRequestModel for template ccxws. The setup stores an approved and enabled
 * org with its tax main record, a tcvat_nsrxx header SBB-9, and a declaration holding a yhsaq row
 * and a qs row. The test walks from view through refresh, edit, a cancelled leave and save, and
 * checks the embedded page's status each time. DataSynchronizeMQSender.SENT collects the
 * synchronisation messages, so it is cleared first.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TcretDeclareImportEditPluginTest {

    @Test
    public void opensInViewModeAndInEditModeWhenEdited() {
        MemStore.clear();
        // Clearing SENT makes index 0 the message sent by this test's save.
        DataSynchronizeMQSender.SENT.clear();
        long org = save("bos_org", "number", "O1").getLong("id");
        long office = save("bastax_taxorgan", "number", "TO").getLong("id");
        save("tctb_tax_main", "orgid", org, "taxorg", org, "status", "C", "enable", "1", "taxoffice", office);
        // The header's id becomes the sbbid that the form is opened with.
        long sbbid = save("tcvat_nsrxx", "billno", "SBB-9", "org", org, "taxauthority", office, "billstatus", "A",
                "declaredate", DateUtils.stringToDate("2024-04-15")).getLong("id");
        DynamicObject main = create("tcret_declare_main", "sbbid", sbbid, "org", org, "status", "2", "billstatus", "A");
        main.getDynamicObjectCollection("entryentity").addNew().set("taxtype", "yhsaq");
        main.getDynamicObjectCollection("entryentity").addNew().set("taxtype", "qs");
        SaveServiceHelper.save(new DynamicObject[]{main});
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(org);
        request.setTemplateType("ccxws");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_declare_importedit");
        p.setCustomParam("sbbid", String.valueOf(sbbid));
        // The request is passed as a JSON string, and the embedded page receives it again with an
        // operation set.
        p.setCustomParam("declareRequestData", SerializationUtils.toJsonString(request));
        FormView view = FormHost.open(p);
        // the org check bundles the licence check, which refuses: the edit bar is hidden
        assertEquals("SBB-9", view.getModel().getValue("billno"));
        assertFalse(view.isVisible("bar_edit"));

        // Refresh re-embeds the page in VIEW mode, and its request's operation is "read".
        view.getControl("toolbarapdeclare").itemClick("bar_refresh");
        FormView page = view.getLastShownView();
        assertEquals("VIEW", page.getFormShowParameter().getStatus().name());
        assertEquals("read", SerializationUtils.fromJsonString((String) page.getFormShowParameter().getCustomParam("declareRequestData"),
                DeclareRequestModel.class).getOperation());

        // The edit operation re-embeds the page in EDIT mode and shows bar_save.
        view.invokeOperation("edit");
        page = view.getLastShownView();
        assertEquals("EDIT", page.getFormShowParameter().getStatus().name());
        assertTrue(view.isVisible("bar_save"));
        DynamicObject editing = MemStore.all("tcret_declare_main_tp").get(0);
        // Dropping the second row from the temporary record stands for an edit, so save must leave
        // a single row on the declaration.
        editing.getDynamicObjectCollection("entryentity").remove(1);
        SaveServiceHelper.save(new DynamicObject[]{editing});

        // leaving with an edited cell asks first; going back to editing keeps the edit page
        page.getPageCache().put("updata_cellid", "{\"A1\":\"1\"}");
        view.getControl("toolbarapdeclare").itemClick("bar_cancel");
        // Answering Cancel to the leave prompt keeps the page in EDIT.
        view.answerConfirm(kd.bos.form.MessageBoxResult.Cancel);
        assertEquals("EDIT", view.getLastShownView().getFormShowParameter().getStatus().name());

        // Save copies the temporary rows to tcret_declare_main, sends one synchronisation message
        // for the sbbid and returns to VIEW.
        view.getControl("toolbarapdeclare").itemClick("bar_save");
        assertTrue(view.getMessages().contains("success: 保存成功"));
        assertEquals(1, MemStore.all("tcret_declare_main").get(0).getDynamicObjectCollection("entryentity").size());
        assertEquals(Long.valueOf(sbbid), DataSynchronizeMQSender.SENT.get(0).getSbbid());
        assertEquals("VIEW", view.getLastShownView().getFormShowParameter().getStatus().name());
    }
}
