/*
 * Tests the plug-in of the stamp tax ledger list (tcret_yhs_tax_account). One test covers
 * reassigning the tax office of the selected ledgers; the other covers the dialogs that the list's
 * buttons and hyperlinks open. The reassign test runs the taxofficemanage operation, picks a tax
 * office in the list that opens, and returns it to the ledger list. The other test opens the list
 * for one org and reads the parameters of each form the list shows.
 */
package kd.taxc.tcret.formplugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.YhsTestData.d;

public class YhsTaxAccountListPluginTest {

    /**
     * Tax offices saved by seed; each ledger starts under oldOffice.
     */
    private long oldOffice;
    private long newOffice;

    @Before
    public void seed() {
        MemStore.clear();
        oldOffice = save("bastax_taxorgan", "number", "TO-OLD").getLong("id");
        newOffice = save("bastax_taxorgan", "number", "TO-NEW").getLong("id");
    }

    @Test
    public void reassigningTaxOfficeSkipsPrepayLedgers() {
        // Both ledgers are selected, but only the system one may move; the prepay ledger must keep
        // TO-OLD.
        long system = save("tcret_yhs_tax_account", "datasource", "system", "taxoffice", oldOffice).getLong("id");
        long prepay = save("tcret_yhs_tax_account", "datasource", "prepay", "taxoffice", oldOffice).getLong("id");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("tcret_yhs_tax_account");
        ListView list = (ListView) kd.bos.host.FormHost.open(param);
        list.getBillList().selectAll();
        list.invokeOperation("taxofficemanage");

        ListView offices = (ListView) list.getLastShownView();
        assertEquals("bastax_taxorgan", offices.getEntityId());
        offices.getBillList().setSelectedRows(newOffice);
        // Returning the chosen row to the parent and closing the office list is what leads to the
        // update.
        offices.returnDataToParent(offices.getBillList().getSelectedRows());
        offices.close();

        assertEquals("TO-NEW", BusinessDataServiceHelper.loadSingle(system, "tcret_yhs_tax_account").getString("taxoffice.number"));
        assertEquals("TO-OLD", BusinessDataServiceHelper.loadSingle(prepay, "tcret_yhs_tax_account").getString("taxoffice.number"));
        // The update shows one message, and that message contains "2".
        assertEquals(1, list.getMessages().size());
        assertTrue(list.getMessages().get(0).contains("2"));
    }

    @Test
    public void buttonsAndLinksOpenTheirDialogsWithTheListOrg() {
        long org = save("bos_org", "number", "O1").getLong("id");
        long ledger = save("tcret_yhs_tax_account", "org", org, "datasource", "system", "serialno", "S9", "remark", "note",
                "skssqq", d("2024-03-01"), "skssqz", d("2024-03-31")).getLong("id");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("tcret_yhs_tax_account");
        param.setCustomParam("orgid", String.valueOf(org));
        ListView list = (ListView) kd.bos.host.FormHost.open(param);
        // The skssqq cell shows the period, ending after a hyphen with the end date 2024-03-31 in
        // year, month and day form.
        assertTrue(String.valueOf(list.getBillList().getCellText(0, "skssqq")).endsWith("-2024\u5e7403\u670831\u65e5"));

        list.invokeOperation("autoget");
        FormShowParameter shown = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("tcret_yhssycj_comfirm", shown.getFormId());
        // autoget passes the org as a String while addnew passes it as a Long, so each check uses
        // the matching type.
        assertEquals(String.valueOf(org), shown.getCustomParam("org"));
        list.invokeOperation("addnew");
        shown = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("tcret_yhs_tax_account_add", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals(Long.valueOf(org), shown.getCustomParam("org"));
        // The calctaxamount link on row 0 passes the ledger's start date as the text "2024-03-01"
        // along with its serial number.
        list.getBillList().hyperLinkClick("calctaxamount", 0);
        shown = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("tcret_tax_source_tz", shown.getFormId());
        assertEquals("2024-03-01", shown.getCustomParam("skssqq"));
        assertEquals("S9", shown.getCustomParam("serialno"));
        list.getBillList().hyperLinkClick("remark", 0);
        shown = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("tcret_yhstz_tjbz", shown.getFormId());
        assertEquals("note", shown.getCustomParam("remark"));
        // The remark link passes the remark text and the ledger id as a Long.
        assertEquals(Long.valueOf(ledger), shown.getCustomParam("billid"));
    }
}
