package kd.taxc.tcret.formplugin.accrual;

import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.business.accrual.AccrualTestData.date;
import static org.junit.Assert.assertEquals;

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

public class TcretAccrualDraftListPluginTest {

    private long yhs;

    @Before
    public void seed() {
        MemStore.clear();
        save("bd_taxcategory", "id", 8L, "enable", "1");
        long org = save("bos_org", "number", "O1").getLong("id");
        save("tcret_fcs_accrual_draft", "org", org, "drafttype", "fcs", "billstatus", "A", "taxtype", 7L,
                "skssqq", date("2023-03-01"), "skssqz", date("2023-03-31"));
        yhs = save("tcret_yhs_acccrual", "org", org, "drafttype", "yhs", "billstatus", "B", "taxtype", 8L,
                "generatebusinessdoc", "false", "skssqq", date("2023-04-01"), "skssqz", date("2023-04-30")).getLong("id");
    }

    @Test
    public void listLinkOpensTheDraftInTheFormOfItsType() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("tcret_fcs_accrual_draft");
        ListView list = (ListView) FormHost.open(p);
        list.getBillList().hyperLinkClick("billno", 1);

        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("tcret_yhs_acccrual", shown.getFormId());
        assertEquals(yhs, shown.getPkId());
        assertEquals("yhs", shown.getCustomParam("drafttype"));
    }

    @Test
    public void workflowViewRedirectsToTheDraftFormWhichCanAudit() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcret_accrual_wfview");
        p.setPkId(yhs);
        p.setStatus(OperationStatus.VIEW);
        FormView flow = FormHost.open(p);
        FormView draft = flow.getLastShownView();
        assertEquals("tcret_yhs_acccrual", draft.getFormShowParameter().getFormId());
        assertEquals(Boolean.TRUE, draft.getFormShowParameter().getCustomParam("isFormViewFlow"));

        draft.invokeOperation("audit");
        assertEquals("C", BusinessDataServiceHelper.loadSingle(yhs, "tcret_yhs_acccrual").getString("billstatus"));
    }
}
