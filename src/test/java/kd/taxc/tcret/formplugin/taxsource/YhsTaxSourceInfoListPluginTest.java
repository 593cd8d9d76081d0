/*
 * Opens the tax source list in the in-memory host and checks its behaviour around the stored
 * records. It covers the cell mark on amounts reached by an adjustment, the dialogs that list
 * operations and the billno link open with their parameters, the flow that generates a
 * declaration, and the row filter used when the list is opened for one declaration. The records
 * are saved directly with TestData.save, so each test builds exactly the chain it needs.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.YhsTaxSourceFixture.date;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Button;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tcret.YhsTaxSourceFixture;

public class YhsTaxSourceInfoListPluginTest {

    @After
    public void leaveTheOrg() {
        RequestContext.get().setOrgId(0L);
    }

    @Test
    public void operationsOpenTheDialogsAndAdjustedRowsAreMarked() {
        YhsTaxSourceFixture f = new YhsTaxSourceFixture("month");
        // The dialogs opened from the list keep the org behind the licence guard, so zero declare
        // is switched on for the whole test.
        f.zeroDeclare(true); // the dialogs keep the org behind the licence guard
        // Adjustment chain: ledger SN1 has a sub row with tax source number G1 that points back to
        // the ledger by id, and an adjust detail for SN1 holds -100. Only the gathered source with
        // gathernumber G1 is linked to it.
        long ledger = save("tcret_yhs_tax_account", "org", f.org, "datasource", "system", "serialno", "SN1").getLong("id");
        save("tcret_yhs_tax_account_fb", "org", f.org, "taxsourceno", "G1", "orignalid", ledger, "taxitem", f.item1);
        save("tcret_sycj_adjust_detail", "org", f.org, "serialno", "SN1", "adjustamount", new BigDecimal("-100"));
        // A user-added source with no declaration (sbbid 0) and a tax office. It lists as row 0
        // and the gathered source as row 1, as both the cell mark and the link click below expect.
        save("tcret_yhs_tax_source_info", "org", f.org, "datasource", "useradd", "taxitem", f.item2, "declaretype", "aqsb",
                "skssqq", date("2025-12-01"), "skssqz", date("2025-12-31"), "taxoffice", f.office, "sbbid", 0L);
        long gathered = save("tcret_yhs_tax_source_info", "org", f.org, "datasource", "fromacc", "gathernumber", "G1",
                "taxitem", f.item1, "skssqq", date("2025-12-01"), "skssqz", date("2025-12-31"),
                "calctaxamount", new BigDecimal("900")).getLong("id");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("tcret_yhs_tax_source_info");
        p.setCustomParam("orgid", String.valueOf(f.org));
        ListView list = (ListView) FormHost.open(p);

        // Exactly one cell is marked: calctaxamount in row 1, the gathered source linked to the
        // -100 adjustment.
        assertEquals(1, list.getBillList().getCellStyles().size());
        CellStyle marked = list.getBillList().getCellStyles().get(0);
        assertEquals("calctaxamount", marked.getFieldKey());
        assertEquals(1, marked.getRow());

        list.invokeOperation("taxsourceget");
        // getShownForms keeps every opened form in order, so indexes 0 to 4 follow the sequence of
        // operations in this test.
        FormShowParameter gather = list.getShownForms().get(0);
        assertEquals("tcret_yhs_sy_tzcj", gather.getFormId());
        assertEquals(String.valueOf(f.org), gather.getCustomParam("org"));
        list.invokeOperation("tblnew");
        FormShowParameter hand = list.getShownForms().get(1);
        assertEquals("tcret_yhssycj_add_hand", hand.getFormId());
        assertEquals("tcret_yhs_tax_source_info", hand.getCustomParam("entity"));

        // The billno link on a gathered row opens its detail form with the gather number, the bill
        // id and the period end as text.
        list.getBillList().hyperLinkClick("billno", 1);
        FormShowParameter detail = list.getShownForms().get(2);
        assertEquals("tcret_yhs_sy_tzcjmx", detail.getFormId());
        assertEquals("G1", detail.getCustomParam("serialno"));
        assertEquals(gathered, ((Number) detail.getCustomParam("billid")).longValue());
        assertEquals("2025-12-31", detail.getCustomParam("skssqz"));

        // generatesbb reads the request org, so it is set only here, and @After clears it again.
        RequestContext.get().setOrgId(f.org);
        list.invokeOperation("generatesbb");
        FormView generate = list.getLastShownView();
        assertEquals("tcret_generate_sbb", generate.getFormShowParameter().getFormId());
        generate.getModel().setValue("declaredate", date("2026-01-15"));
        ((Button) generate.getControl("btnok")).click();
        // Index 4, because index 3 is the generate dialog itself; the date picked there becomes
        // declaremonth.
        FormShowParameter home = list.getShownForms().get(4);
        assertEquals("tcret_pbt_declare_home", home.getFormId());
        assertEquals("yhs", home.getCustomParam("generatefrom"));
        assertEquals("2026-01-15", home.getCustomParam("declaremonth"));
        assertEquals(String.valueOf(f.org), home.getCustomParam("orgid"));
    }

    @Test
    public void aReverseListKeepsTheDeclarationsAndTheFreeSourcesOfItsPeriod() {
        YhsTaxSourceFixture f = new YhsTaxSourceFixture("month");
        // Two declaration records, so that sbbid can point either to the one the list is opened
        // for or to a different one.
        long mine = save("tcvat_nsrxx", "billstatus", "A").getLong("id");
        long other = save("tcvat_nsrxx", "billstatus", "A").getLong("id");
        // Opened for mine with period end 2026-01-31. Mine's own source shows, the free source
        // (sbbid 0) ending 2026-01-31 shows, the other declaration's source is hidden, and the
        // free source ending in February is hidden, which leaves two rows.
        Object[][] sources = {{mine, "2026-01-10"}, {0L, "2026-01-31"}, {other, "2026-01-10"}, {0L, "2026-02-01"}};
        for (Object[] s : sources) {
            save("tcret_yhs_tax_source_info", "org", f.org, "sbbid", s[0], "skssqz", date((String) s[1]));
        }
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("tcret_yhs_tax_source_info");
        p.setCustomParam("orgid", String.valueOf(f.org));
        p.setCustomParam("taxType", "yhsac");
        p.setCustomParam("sbbid", String.valueOf(mine));
        p.setCustomParam("skssqz", "2026-01-31");
        ListView list = (ListView) FormHost.open(p);
        assertEquals(2, list.getBillList().getRows().size());
    }
}
