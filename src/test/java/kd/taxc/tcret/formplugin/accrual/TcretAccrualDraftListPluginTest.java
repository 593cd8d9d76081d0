/*
 * Covers the accrual draft list and the workflow view. A list opened on the fcs draft form routes
 * hyperlink clicks to each draft's own form. It also routes checkjtd by each draft's own bill
 * number. tcret_accrual_wfview redirects to the draft's form so audit can run there. seed stores
 * one fcs draft in status A and one yhs draft in status B under the tcret_yhs_acccrual entity.
 */
package kd.taxc.tcret.formplugin.accrual;

import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.business.accrual.AccrualTestData.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

public class TcretAccrualDraftListPluginTest {

    private long org;
    /**
     * Id of the yhs draft, which the link and workflow tests expect to be opened.
     */
    private long yhs;

    @Before
    public void seed() {
        MemStore.clear();
        save("bd_taxcategory", "id", BaseTaxCategory.YHS, "enable", "1");
        org = save("bos_org", "number", "O1").getLong("id");
        save("tcret_fcs_accrual_draft", "org", org, "drafttype", "fcs", "billstatus", "A", "taxtype", BaseTaxCategory.FCS,
                "skssqq", date("2023-03-01"), "skssqz", date("2023-03-31"));
        yhs = save("tcret_yhs_acccrual", "org", org, "drafttype", "yhs", "billstatus", "B", "taxtype", BaseTaxCategory.YHS,
                "generatebusinessdoc", "false", "skssqq", date("2023-04-01"), "skssqz", date("2023-04-30")).getLong("id");
    }

    private static ListView openList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("tcret_fcs_accrual_draft");
        return (ListView) FormHost.open(p);
    }

    @Test
    public void listLinkOpensTheDraftInTheFormOfItsType() {
        ListView list = openList();
        // Row index 1 is expected to be the yhs draft, and the link opens it in tcret_yhs_acccrual
        // with its id and drafttype, not in the list's fcs form.
        list.getBillList().hyperLinkClick("billno", 1);

        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("tcret_yhs_acccrual", shown.getFormId());
        assertEquals(yhs, shown.getPkId());
        assertEquals("yhs", shown.getCustomParam("drafttype"));
    }

    /**
     * The returned last shown view is the form the redirect opened, not the workflow view itself.
     */
    private static FormView openFromWorkflow(long id) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcret_accrual_wfview");
        p.setPkId(id);
        p.setStatus(OperationStatus.VIEW);
        return FormHost.open(p).getLastShownView();
    }

    @Test
    public void workflowViewRedirectsToTheDraftFormWhichCanAudit() {
        FormView draft = openFromWorkflow(yhs);
        assertEquals("tcret_yhs_acccrual", draft.getFormShowParameter().getFormId());
        // The redirected form carries isFormViewFlow as Boolean.TRUE.
        assertEquals(Boolean.TRUE, draft.getFormShowParameter().getCustomParam("isFormViewFlow"));

        draft.invokeOperation("audit");
        assertEquals("C", BusinessDataServiceHelper.loadSingle(yhs, "tcret_yhs_acccrual").getString("billstatus"));
    }

    @Test
    public void waterAndEnvironmentalDraftsAuditOnce() {
        for (String type : new String[]{"szys", "hjbhs"}) {
            // Each draft is stored under the fcs draft entity in status B, with only drafttype
            // changed, so the loop checks audit for the szys and hjbhs types.
            long id = save("tcret_fcs_accrual_draft", "org", org, "drafttype", type, "billstatus", "B", "taxtype", BaseTaxCategory.YHS,
                    "generatebusinessdoc", "false", "skssqq", date("2023-04-01"), "skssqz", date("2023-04-30")).getLong("id");
            FormView draft = openFromWorkflow(id);
            draft.invokeOperation("audit");
            // Message text containing "failed" counts as a failed audit, and the messages are
            // printed if the check does not hold.
            assertFalse(draft.getMessages().toString(), draft.getMessages().toString().contains("failed"));
            assertEquals("C", BusinessDataServiceHelper.loadSingle(id, "tcret_fcs_accrual_draft").getString("billstatus"));
        }
    }

    @Test
    public void checkOpensTheProvisionsOfTheSelectedDraft() {
        long audited = save("tcret_fcs_accrual_draft", "org", org, "drafttype", "fcs", "billstatus", "C", "billno", "JT-7",
                "taxtype", BaseTaxCategory.FCS, "skssqq", date("2023-05-01"), "skssqz", date("2023-05-31")).getLong("id");
        ListView list = openList();
        // checkjtd acts on the selected audited draft JT-7 and passes its bill number as
        // entitynumber to the provisions list.
        list.getBillList().setSelectedRows(audited);
        list.invokeOperation("checkjtd");

        ListShowParameter bills = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("itp_proviston_taxes", bills.getBillFormId());
        assertEquals("JT-7", bills.getCustomParam("entitynumber"));
    }
}
