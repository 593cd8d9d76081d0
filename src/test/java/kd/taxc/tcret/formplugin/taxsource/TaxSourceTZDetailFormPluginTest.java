/*
 * Tests the adjustment form opened from a tax ledger's calculated amount. The form shows the
 * source rows behind the amount and takes per-row adjustments; on save it writes adjustment rows
 * and updates the ledger. Seed puts the org in the request context and saves one ledger of 150. It
 * also saves three source rows under two rules on the same tax item: 60 and 40 under the first
 * rule, 50 under the second.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.YhsTestData.d;
import static kd.taxc.tcret.YhsTestData.id;
import static kd.taxc.tcret.YhsTestData.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxSourceTZDetailFormPluginTest {

    private static final String ADJUST = "tcret_sycj_adjust_detail";
    private DynamicObject ledger;

    @Before
    public void seed() {
        MemStore.clear();
        long org = id("bos_org", "number", "O1");
        RequestContext.get().setOrgId(org);
        long contract = item("01001", "0.0003");
        ledger = save("tcret_yhs_tax_account", "org", org, "datasource", "system", "serialno", "S1", "skssqq", d("2024-03-01"),
                "skssqz", d("2024-03-31"), "calctaxamount", new BigDecimal("150"), "vouchernum", 0);
        // Both rules point at the same tax item, and their rows add up to the ledger's 150 = 60 +
        // 40 + 50.
        String[] rules = {id("tcsd_rule_yshtpz", "name", "sales contracts", "taxitem", contract) + "",
            id("tcsd_rule_yshtpz", "name", "purchase contracts", "taxitem", contract) + ""};
        String[][] rows = {{rules[0], "60"}, {rules[0], "40"}, {rules[1], "50"}};
        for (String[] row : rows) {
            save("tcret_ysh_tax_source_de", "type", "1", "ruleid", row[0], "serialno", "S1", "org", org, "skssqq", d("2024-03-01"),
                    "skssqz", d("2024-03-31"), "amount", new BigDecimal(row[1]), "bizname", "gl_voucher");
        }
    }

    /**
     * Opens the ledger list and clicks the calctaxamount link on its first row; the last view
     * shown must be the tcret_tax_source_tz form.
     */
    private FormView open() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("tcret_yhs_tax_account");
        ListView list = (ListView) FormHost.open(param);
        list.getBillList().hyperLinkClick("calctaxamount", 0);
        FormView tz = list.getLastShownView();
        assertEquals("tcret_tax_source_tz", tz.getFormShowParameter().getFormId());
        return tz;
    }

    @Test
    public void adjustmentIsSavedAndLedgerUpdated() {
        FormView tz = open();
        IDataModel model = tz.getModel();
        assertEquals(3, model.getEntryRowCount("entryentitycard"));
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) model.getValue("sumamount")));
        // The list entry is expected to hold two rows when row 0's amount is 100 (the first rule's
        // 60 + 40) and one row otherwise. This keeps the test independent of which rule comes
        // first.
        int first = new BigDecimal("100").compareTo((BigDecimal) model.getValue("amount", 0)) == 0 ? 2 : 1;
        assertEquals(first, model.getEntryRowCount("entryentitylist"));
        // An adjustment of -30 on row 0 gives an adjusted total of 150 − 30 = 120.
        model.setValue("adjustamount", new BigDecimal("-30"), 0);
        assertEquals(0, new BigDecimal("120").compareTo((BigDecimal) model.getValue("adjustsumamount")));
        tz.invokeOperation("save");

        assertTrue(tz.isClosed());
        // Save writes one adjustment row per card row, sets the ledger to 120 and moves its
        // vouchernum from 0 to 1.
        assertEquals(3, MemStore.all(ADJUST).size());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(ledger.getPkValue(), "tcret_yhs_tax_account");
        assertEquals(0, new BigDecimal("120").compareTo(saved.getBigDecimal("calctaxamount")));
        assertEquals(1, saved.getInt("vouchernum"));
        // Reopening shows the saved -30 and 120.
        FormView again = open();
        assertEquals(0, new BigDecimal("-30").compareTo((BigDecimal) again.getModel().getValue("adjustamount", 0)));
        assertEquals(0, new BigDecimal("120").compareTo((BigDecimal) again.getModel().getValue("adjustsumamount")));
    }

    @Test
    public void negativeTotalIsRefused() {
        FormView tz = open();
        // Setting row 2's total to -200 makes its adjustment -200, which would take 150 below
        // zero.
        tz.getModel().setValue("totalamount", new BigDecimal("-200"), 2);
        assertEquals(0, new BigDecimal("-200").compareTo((BigDecimal) tz.getModel().getValue("adjustamount", 2)));
        tz.invokeOperation("save");
        // The save is refused with one message, writes no adjustment rows and leaves the ledger at
        // 150.
        assertFalse(tz.isClosed());
        assertEquals(1, tz.getMessages().size());
        assertEquals(0, MemStore.all(ADJUST).size());
        assertEquals(0, new BigDecimal("150").compareTo(
                BusinessDataServiceHelper.loadSingle(ledger.getPkValue(), "tcret_yhs_tax_account").getBigDecimal("calctaxamount")));
    }
}
