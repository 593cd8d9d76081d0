/*
 * Exercises the detail dialog that the tcret_yhs_tax_source_info list opens from a row's billno
 * link. The seed saves one source with gathernumber G1 and calctaxamount 1500. It also saves two
 * system ledgers whose detail rows carry taxsourceno G1 and amounts 1000 and 500, so the dialog
 * lists two rows. The tests change adjustamount and press btnok. They then check the source's
 * recomputed amounts and the tcret_sycj_adjust_detail row that points back to it through ruleid.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.YhsTaxSourceFixture.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcret.YhsTaxSourceFixture;

public class YhsTaxSourceGetDetailFormPluginTest {
    private YhsTaxSourceFixture f;
    /**
     * Id of the seeded source; the saved adjustment row must reference it as ruleid.
     */
    private long source;

    @Before
    public void seed() {
        f = new YhsTaxSourceFixture("month");
        // The request context carries the same org as the seeded rows, and leaveTheOrg sets it
        // back to 0 so that later tests do not inherit it.
        RequestContext.get().setOrgId(f.org);
        // calctaxamount 1500 equals the sum of the two detail rows saved below.
        source = save("tcret_yhs_tax_source_info", "org", f.org, "datasource", "fromacc", "gathernumber", "G1",
                "taxitem", f.item1, "skssqq", date("2025-12-01"), "skssqz", date("2025-12-31"), "taxation", "aqhz",
                "taxrate", "0.3\u2030", "deductioncode", f.half, "calctaxamount", new BigDecimal("1500")).getLong("id");
        // Each amount gets a system ledger with serialno SN plus the amount, and one detail row
        // linked to it by orignalid and to the source by taxsourceno G1.
        for (String amount : new String[]{"1000", "500"}) {
            long ledger = save("tcret_yhs_tax_account", "org", f.org, "datasource", "system", "serialno", "SN" + amount).getLong("id");
            save("tcret_yhs_tax_account_fb", "org", f.org, "taxsourceno", "G1", "orignalid", ledger, "taxitem", f.item1,
                    "calctaxamount", new BigDecimal(amount), "skssqq", date("2025-12-01"), "skssqz", date("2025-12-31"));
        }
    }

    /** The detail dialog as the tax source list opens it from the row's link. */
    private FormView openFromList() {
        // Opens the list over the sources and clicks the billno link of row 0, which is the path
        // the dialog is meant to be reached by.
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("tcret_yhs_tax_source_info");
        ListView list = (ListView) FormHost.open(p);
        list.getBillList().hyperLinkClick("billno", 0);
        return list.getLastShownView();
    }

    @After
    public void leaveTheOrg() {
        RequestContext.get().setOrgId(0L);
    }

    @Test
    public void anAdjustmentIsSavedAndTheTaxRecomputed() {
        FormView view = openFromList();
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("0.3\u2030", view.getModel().getValue("taxrate", 0));
        // The total is the source amount plus the adjustment: 1500 + (-500) = 1000.
        view.getModel().setValue("adjustamount", new BigDecimal("-500"));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) view.getModel().getValue("totalamount")));
        ((Button) view.getControl("btnok")).click();

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(source, "tcret_yhs_tax_source_info");
        assertEquals(0, new BigDecimal("1000").compareTo(saved.getBigDecimal("calctaxamount")));
        // The saved basis is 1000, the expected tax is 0.30, and the expected deduction of 0.15 is
        // half of that tax.
        assertEquals(0, new BigDecimal("0.30").compareTo(saved.getBigDecimal("ynse")));
        assertEquals(0, new BigDecimal("0.15").compareTo(saved.getBigDecimal("deducttax")));
        List<DynamicObject> adjust = MemStore.all("tcret_sycj_adjust_detail");
        assertEquals(1, adjust.size());
        // The adjustment row keeps the unadjusted 1500 as amount, next to the -500 adjustment.
        assertEquals(0, new BigDecimal("1500").compareTo(adjust.get(0).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("-500").compareTo(adjust.get(0).getBigDecimal("adjustamount")));
        assertEquals(source, adjust.get(0).getLong("ruleid"));
        assertTrue(view.isClosed());

        // opened again, the dialog starts from the saved adjustment and updates it in place
        view = openFromList();
        // On reopening, the dialog loads the saved -500 instead of starting from zero.
        assertEquals(0, new BigDecimal("-500").compareTo((BigDecimal) view.getModel().getValue("adjustamount")));
        // 1500 + 500 = 2000, and the row count stays at one, so the existing row is updated rather
        // than a second one added.
        view.getModel().setValue("adjustamount", new BigDecimal("500"));
        ((Button) view.getControl("btnok")).click();
        assertEquals(1, MemStore.all("tcret_sycj_adjust_detail").size());
        assertEquals(0, new BigDecimal("2000").compareTo(
                BusinessDataServiceHelper.loadSingle(source, "tcret_yhs_tax_source_info").getBigDecimal("calctaxamount")));
        view = openFromList();
        // A cleared adjustment counts as zero, so the total falls back to 1500.
        view.getModel().setValue("adjustamount", null);
        assertEquals(0, new BigDecimal("1500").compareTo((BigDecimal) view.getModel().getValue("totalamount")));
    }

    @Test
    public void aNegativeTotalIsRefused() {
        FormView view = openFromList();
        // 1500 + (-2000) = -500; a negative total keeps the dialog open, saves no adjustment and
        // leaves the source at 1500.
        view.getModel().setValue("adjustamount", new BigDecimal("-2000"));
        ((Button) view.getControl("btnok")).click();
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().toString(), view.getMessages().get(view.getMessages().size() - 1).startsWith("error"));
        assertTrue(MemStore.all("tcret_sycj_adjust_detail").isEmpty());
        assertEquals(0, new BigDecimal("1500").compareTo(
                BusinessDataServiceHelper.loadSingle(source, "tcret_yhs_tax_source_info").getBigDecimal("calctaxamount")));
    }

    @Test
    public void theAdjustmentOfADeclaredSourceIsLocked() {
        DynamicObject declared = BusinessDataServiceHelper.loadSingle(source, "tcret_yhs_tax_source_info");
        // Linking the source to a declaration with billstatus C makes the adjustment field
        // read-only when the dialog opens.
        declared.set("sbbid", save("tcvat_nsrxx", "billstatus", "C").getLong("id"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{declared});
        assertFalse(openFromList().isEnable("adjustamount", -1));
    }

    @Test
    public void theAdjustmentOfAnotherSourceWithTheSameSerialIsLeftAlone() {
        // This row has the same serialno G1 and type but belongs to another source through ruleid
        // source + 1.
        DynamicObject other = save("tcret_sycj_adjust_detail", "org", f.org, "skssqq", date("2025-12-01"), "skssqz", date("2025-12-31"),
                "serialno", "G1", "type", "tcsdtaxsource", "ruleid", source + 1, "amount", new BigDecimal("9"),
                "adjustamount", new BigDecimal("1"), "totalamount", new BigDecimal("10"));
        FormView view = openFromList();
        // The dialog starts from zero, so it does not pick up the other source's row.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("adjustamount")));
        view.getModel().setValue("adjustamount", new BigDecimal("-500"));
        ((Button) view.getControl("btnok")).click();
        // Saving adds this source's own row instead of overwriting the other one, which keeps its
        // total of 10.
        assertEquals(2, MemStore.all("tcret_sycj_adjust_detail").size());
        DynamicObject kept = BusinessDataServiceHelper.loadSingle(other.getPkValue(), "tcret_sycj_adjust_detail");
        assertEquals(0, new BigDecimal("10").compareTo(kept.getBigDecimal("totalamount")));
    }
}
