/*
 * Tests the tax data tab page of a declaration, form tcret_pbt_taxdata_tab. openTabs first opens a
 * parent page and then opens the tab form under it in VIEW mode with the declaration's sbbid. The
 * tabs shown depend on the tax types in the declaration's entry rows, and getLastShownView returns
 * the child form embedded for the current tab. Selecting a tab embeds that tax's list and writes
 * the tab name into the parent page cache. source saves stamp tax source rows covering March 2024.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AccountSelectFormPluginTest {

    @Test
    public void showsTheTaxesOfTheDeclarationAndTheStampTaxSourcesWithTheirAdjustments() {
        MemStore.clear();
        long org = save("bos_org", "number", "O1").getLong("id");
        // The fixed sbbid 777 links the declaration, the tax sources and the tabs opened below.
        long sbbid = 777L;
        DynamicObject main = create("tcret_declare_main", "sbbid", sbbid, "org", org, "billstatus", "A");
        // The entry rows for yhsaq and qs are why the yhs and qs tabs are visible and the fcscj
        // tab is hidden.
        main.getDynamicObjectCollection("entryentity").addNew().set("taxtype", "yhsaq");
        main.getDynamicObjectCollection("entryentity").addNew().set("taxtype", "qs");
        SaveServiceHelper.save(new DynamicObject[]{main});
        long item = save("tpo_tcsd_taxrateentry", "number", "01001", "taxrate", "0.0003").getLong("id");
        // Three sources: an aqsb row gathered from the accounts as G1 for 1200, a manual aqsb row
        // for 50, and a manual acsb row for 30.
        long gathered = source(org, sbbid, item, "aqsb", "fromacc", "G1", "1200");
        source(org, sbbid, item, "aqsb", "manual", null, "50");
        source(org, sbbid, item, "acsb", "manual", null, "30");
        // The account S1 and its fb row with taxsourceno G1 tie the gathered source to an account,
        // and the adjustment detail shares serial number S1.
        long account = save("tcret_yhs_tax_account", "org", org, "serialno", "S1", "datasource", "system").getLong("id");
        save("tcret_yhs_tax_account_fb", "org", org, "orignalid", account, "taxsourceno", "G1", "taxitem", item,
                "calctaxamount", new BigDecimal("1200"));
        save("tcret_sycj_adjust_detail", "org", org, "serialno", "S1");

        FormView tabs = openTabs(sbbid);
        FormView parent = (FormView) tabs.getParentView();
        assertTrue(tabs.isVisible("yhs"));
        assertTrue(tabs.isVisible("qs"));
        assertFalse(tabs.isVisible("fcscj"));
        FormView yhs = tabs.getLastShownView();
        assertEquals("tcret_pbt_taxdata_yhs", yhs.getFormShowParameter().getFormId());

        // The amounts asserted next show that entryentity holds the two aqsb sources.
        assertEquals(2, yhs.getModel().getEntryRowCount("entryentity"));
        assertEquals(1, yhs.getModel().getEntryRowCount("entryentity1"));
        // The gathered amount is shown with a thousands separator, and the manual row is prefixed
        // <nolink>, so only row 0 gets a cell style.
        assertEquals("1,200", yhs.getModel().getValue("calctaxamount", 0));
        assertEquals("<nolink>50", yhs.getModel().getValue("calctaxamount", 1));
        EntryGrid grid = yhs.getControl("entryentity");
        assertEquals(1, grid.getCellStyles().size());
        assertEquals(0, grid.getCellStyles().get(0).getRow());

        // Clicking the link on row 0 opens the adjustment detail with the gather number as
        // serialno and the gathered source's id as billid.
        grid.hyperLinkClick("calctaxamount", 0);
        FormView detail = yhs.getLastShownView();
        assertEquals("tcret_yhs_sy_tzcjmx", detail.getFormShowParameter().getFormId());
        assertEquals("G1", detail.getFormShowParameter().getCustomParam("serialno"));
        // billid is cast through Number, so either an Integer or a Long custom parameter passes.
        assertEquals(gathered, ((Number) detail.getFormShowParameter().getCustomParam("billid")).longValue());

        ((Tab) tabs.getControl("tabap")).selectTab("qs");
        assertEquals("tcret_pbt_qs_list", tabs.getLastShownView().getFormShowParameter().getFormId());
        // The tab name lands in the parent page's cache, which is why openTabs opens a parent page
        // first.
        assertEquals("qs", parent.getPageCache().get("tabname"));
    }

    @Test
    public void environmentalLandVatAndDeedTaxTabsListTheRowsOfTheDeclaration() {
        MemStore.clear();
        long sbbid = 778L;
        // This declaration has no org, and its three tax types pick the tabs exercised below.
        DynamicObject main = create("tcret_declare_main", "sbbid", sbbid, "billstatus", "A");
        for (String taxtype : new String[]{"hbsaq", "tdzzs", "qs"}) {
            main.getDynamicObjectCollection("entryentity").addNew().set("taxtype", taxtype);
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
        // Both pollution rows carry the declaration's sbbid; the first tab shown after opening is
        // expected to list them.
        save("tdm_pollution_air_water", "sbbid", sbbid);
        save("tdm_pollution_air_water", "sbbid", sbbid);
        // The land VAT tab lists the tcvat_nsrxx row of type latwp by billno.
        save("tcvat_nsrxx", "sbbid", sbbid, "type", "latwp", "billno", "WP-1");
        DynamicObject source = save("tdm_qishui_source", "number", "SY-1");
        // The deed tax row references its source, so the qs tab shows the source number SY-1.
        save("tdm_qishui_dj", "sbbid", sbbid, "synumber", source, "ynse", new BigDecimal("30"));

        FormView tabs = openTabs(sbbid);
        assertEquals(2, ((BillList) tabs.getLastShownView().getControl("billlistap")).getRows().size());
        ((Tab) tabs.getControl("tabap")).selectTab("tdzzs");
        assertEquals("WP-1", tabs.getLastShownView().getModel().getValue("billno", 0));
        ((Tab) tabs.getControl("tabap")).selectTab("qs");
        assertEquals("SY-1", tabs.getLastShownView().getModel().getValue("synumber", 0));
    }

    private static FormView openTabs(long sbbid) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_pbt_taxdata_tab");
        // VIEW mode together with btn_visible is how each test opens the page.
        p.setStatus(OperationStatus.VIEW);
        p.setCustomParam("sbbid", sbbid);
        p.setCustomParam("btn_visible", true);
        FormShowParameter home = new FormShowParameter();
        home.setFormId("parent_page");
        // The parent page exists only to own the tab page and to receive the tabname cache entry.
        p.setParentPageId(FormHost.open(home).getPageId());
        return FormHost.open(p);
    }

    /**
     * Every source row spans 2024-03-01 to 2024-03-31, and the returned id lets a test match
     * billid in the detail link.
     */
    private static long source(long org, long sbbid, long item, String declaretype, String datasource, String gather, String amount) {
        return save("tcret_yhs_tax_source_info", "org", org, "sbbid", sbbid, "taxitem", item, "declaretype", declaretype,
                "datasource", datasource, "gathernumber", gather, "calctaxamount", new BigDecimal(amount),
                "skssqq", DateUtils.stringToDate("2024-03-01"), "skssqz", DateUtils.stringToDate("2024-03-31")).getLong("id");
    }
}
