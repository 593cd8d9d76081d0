/*
 * Tests the declaration picker tcret_pbt_selectsbb that the declare home shows on opening. seed
 * stores an approved and enabled org with zero declaring switched on, and declaration saves a
 * declaration with a single monthly March 2024 row of the given tax type. The test stores two
 * declarations dated in April 2024 and one dated in March 2024, opens the home for 2024-04-15, and
 * checks which ones the picker lists and what loading one does.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.declareitem;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class PbtSelectSbbPluginTest {
    private long org;
    private long office;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        office = save("bastax_taxorgan", "number", "TO").getLong("id");
        save("bastax_taxorg", "org", org);
        save("tctb_tax_main", "orgid", org, "taxorg", org, "status", "C", "enable", "1", "taxoffice", office);
        save("bos_appparameter", "appid", "tcret", "org", org, "zerodeclare", true);
    }

    /**
     * Each declaration has status "2" and billstatus A, and its only row is a monthly March 2024
     * row with taxstatus A.
     */
    private DynamicObject declaration(String billno, long sbbid, String declaredate, String taxtype) {
        DynamicObject main = create("tcret_declare_main", "billno", billno, "sbbid", sbbid, "org", org, "taxauthority", office,
                "declaredate", DateUtils.stringToDate(declaredate), "status", "2", "billstatus", "A");
        DynamicObject row = main.getDynamicObjectCollection("entryentity").addNew();
        row.set("taxtype", taxtype);
        row.set("skssqq", DateUtils.stringToDate("2024-03-01"));
        row.set("skssqz", DateUtils.stringToDate("2024-03-31"));
        row.set("taxlimit", "month");
        row.set("taxstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{main});
        return main;
    }

    @Test
    public void choosingADeclarationOfTheMonthLoadsItInTheHome() {
        declaration("SBB-1", 11L, "2024-04-10", "yhsaq");
        DynamicObject chosen = declaration("SBB-2", 12L, "2024-04-20", "qs");
        // This declaration is dated 2024-03-10, outside April, so the picker leaves it out and
        // lists two rows.
        declaration("SBB-0", 10L, "2024-03-10", "yhsaq");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_pbt_declare_home");
        p.setCustomParam("orgid", String.valueOf(org));
        p.setCustomParam("declaremonth", "2024-04-15");
        FormView home = FormHost.open(p);
        FormView picker = home.getLastShownView();
        BillList list = picker.getControl("billlistap");
        assertEquals(2, list.getRows().size());

        ((Button) picker.getControl("btnok")).click();
        // btnok with nothing selected shows the "请选择申报表。" tip and keeps the picker open.
        assertFalse(picker.isClosed());
        assertTrue(picker.getMessages().contains("tip: 请选择申报表。"));

        // The row is selected by the declaration's primary key.
        list.setSelectedRows(chosen.getPkValue());
        ((Button) picker.getControl("btnok")).click();
        // Loading SBB-2 puts its number on the home and opens step 1 in VIEW mode with the qs row.
        assertEquals("SBB-2", home.getModel().getValue("declarenumber"));
        FormView step1 = home.getLastShownView();
        assertEquals("VIEW", step1.getFormShowParameter().getStatus().name());
        assertEquals("qs", step1.getModel().getValue("taxtype", 0));
        // The newest app log entry is recorded against the picker form.
        assertEquals("tcret_pbt_selectsbb", ServiceFactory.getAppLogs().get(ServiceFactory.getAppLogs().size() - 1).getBizObjID());
        home.close();
    }
}
