/*
 * Opens the tcret_yhs_tax_account list, follows the calctaxamount link to the tcret_yhs_prepay_tc
 * detail view, and checks that an adjustment there is saved and shown again. The ledger and its
 * detail row are linked through the ledger id written into taxaccountserialno. Saving the detail
 * updates both the detail row and the ledger's calctaxamount.
 */
package kd.taxc.tcret.formplugin.account;

import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.YhsTestData.d;
import static kd.taxc.tcret.YhsTestData.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class YhsTaxAccountDetailFormPluginTest {

    /**
     * Entity holding the detail rows that the dialog edits and saves.
     */
    private static final String DETAIL = "tcret_yhs_prepay_deta";

    /**
     * Follows the link on the list's first row and checks that the detail form opened.
     */
    private static FormView openDetail(ListView list) {
        list.getBillList().hyperLinkClick("calctaxamount", 0);
        FormView detail = list.getLastShownView();
        assertEquals("tcret_yhs_prepay_tc", detail.getFormShowParameter().getFormId());
        return detail;
    }

    @Test
    public void adjustmentIsSavedAndShownBack() {
        MemStore.clear();
        long org = id("bos_org", "number", "O1");
        // Sets the current org to the seeded org before the list is opened.
        RequestContext.get().setOrgId(org);
        DynamicObject ledger = save("tcret_yhs_tax_account", "org", org, "datasource", "prepay", "skssqq", d("2024-03-01"),
                "skssqz", d("2024-03-31"), "calctaxamount", new BigDecimal("100"));
        // The ledger id, as a string, is the serial number the detail row is linked by.
        String serialno = ledger.getString("id");
        save(DETAIL, "taxaccountserialno", serialno, "org", org, "taxorg", org, "prepayitem", "hire", "skssqq", d("2024-03-01"),
                "skssqz", d("2024-03-31"), "amount", new BigDecimal("100"), "adjustamount", BigDecimal.ZERO);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("tcret_yhs_tax_account");
        ListView list = (ListView) FormHost.open(param);

        FormView detail = openDetail(list);
        // Row index -1 asks about the button as a form-level control, not as a cell of a row.
        assertTrue(detail.isEnable("btnok", -1));
        detail.getModel().setValue("adjustamount", new BigDecimal("-20"), 0);
        detail.getModel().setValue("tzsm", "returned goods", 0);
        // The total is the amount plus the adjustment: 100 + (-20) = 80.
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) detail.getModel().getValue("totalamount", 0)));
        detail.invokeOperation("save");

        assertTrue(detail.isClosed());
        List<DynamicObject> details = MemStore.all(DETAIL);
        // The save updates the existing detail row; it does not add a second one.
        assertEquals(1, details.size());
        assertEquals(0, new BigDecimal("-20").compareTo(details.get(0).getBigDecimal("adjustamount")));
        assertEquals(0, new BigDecimal("80").compareTo(details.get(0).getBigDecimal("totalamount")));
        // The ledger's calctaxamount follows the adjusted total of 80.
        assertEquals(0, new BigDecimal("80").compareTo(
                BusinessDataServiceHelper.loadSingle(ledger.getPkValue(), "tcret_yhs_tax_account").getBigDecimal("calctaxamount")));
        FormView again = openDetail(list);
        assertEquals(0, new BigDecimal("-20").compareTo((BigDecimal) again.getModel().getValue("adjustamount", 0)));
        assertEquals("returned goods", again.getModel().getValue("tzsm", 0));
        again.getModel().setValue("adjustamount", null, 0);
        // Clearing the adjustment brings the total back to the amount of 100.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) again.getModel().getValue("totalamount", 0)));
    }
}
