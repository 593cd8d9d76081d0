/*
 * Checks the tax detail lists opened for declaration 900 with the form tcret_pbt_tdzzs_list. In
 * view mode, the tcvat_nsrxx records with sbbid 900 are split by type into the yj and qs entries.
 * In edit mode, only records linked through bdtaxr_source_mapping are expected. The seed method
 * runs before each test and clears MemStore, so each test starts from the same four records.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.taxdetail.tdzzs;

import static kd.taxc.tcret.TestData.openTaxDetail;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;

/** The land VAT declarations listed in the tax detail of a declaration. */
public class TdzzsFromDetailFormTest {

    /**
     * Ids of the first latyj record and of the latqs record, kept so the edit test can map them.
     */
    private long yj1;
    private long qs;

    @Before
    public void seed() {
        MemStore.clear();
        yj1 = save("tcvat_nsrxx", "sbbid", 900L, "type", "latyj", "billno", "YJ-1").getLong("id");
        save("tcvat_nsrxx", "sbbid", 900L, "type", "latyj", "billno", "YJ-2");
        qs = save("tcvat_nsrxx", "sbbid", 900L, "type", "latqs", "billno", "QS-1").getLong("id");
        // This record belongs to sbbid 901 and must not appear in any list opened for 900.
        save("tcvat_nsrxx", "sbbid", 901L, "type", "latwp", "billno", "WP-OTHER");
    }

    @Test
    public void viewListsTheDeclarationsOfEachTemplate() {
        FormView view = openTaxDetail("tcret_pbt_tdzzs_list", "900", OperationStatus.VIEW);
        // The main entry stays empty because no seeded record feeds it; only the yj and qs entries
        // get rows.
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentityyj"));
        assertEquals("YJ-1", view.getModel().getValue("billnoyj", 0));
        assertEquals(1, view.getModel().getEntryRowCount("entryentityqs"));
        assertEquals("QS-1", view.getModel().getValue("billnoqs", 0));
    }

    @Test
    public void editingListsTheMappedDeclarations() {
        save("bdtaxr_source_mapping", "sbbid", 900L, "taxtype", "tdzzsyj", "taxsourceid", yj1);
        // The latqs record is mapped under taxtype tdzzsyj. The qs entry is expected to stay
        // empty, and YJ-2 has no mapping, so only YJ-1 is listed.
        save("bdtaxr_source_mapping", "sbbid", 900L, "taxtype", "tdzzsyj", "taxsourceid", qs);
        FormView view = openTaxDetail("tcret_pbt_tdzzs_list", "900", OperationStatus.EDIT);
        assertEquals(1, view.getModel().getEntryRowCount("entryentityyj"));
        assertEquals("YJ-1", view.getModel().getValue("billnoyj", 0));
        assertEquals(0, view.getModel().getEntryRowCount("entryentityqs"));
    }
}
