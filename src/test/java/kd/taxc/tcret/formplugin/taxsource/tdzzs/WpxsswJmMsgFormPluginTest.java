/*
 * Opens the relief dialog for a latwp report cell from a report view built by
 * DeductTZDetailFormPluginTest.openReport, then works on the last view that report showed. Rows
 * are added to the "entity" entry with a deduction code and an amount, then saved. A good save
 * closes the dialog, stores the rows in tcret_wp_jm_entry_tp and hands their total to
 * reportPlugin. A bad row leaves everything unsaved.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;

/** The relief dialog of the latwp report cell. */
public class WpxsswJmMsgFormPluginTest {

    private FormView report;
    private long d1;
    private long d2;
    /**
     * Collects what the dialog returns on save. JUnit builds a new test instance for each test, so
     * returned starts out null every time, and the refusal test relies on that.
     */
    private final DeductTZDetailFormPluginTest.ReportPlugin reportPlugin = new DeductTZDetailFormPluginTest.ReportPlugin();

    @Before
    public void seed() {
        MemStore.clear();
        d1 = save("tpo_taxdeduction", "number", "D1").getLong("id");
        d2 = save("tpo_taxdeduction", "number", "D2").getLong("id");
        report = DeductTZDetailFormPluginTest.openReport(600L, 9L, null, null);
    }

    private FormView openDialog() {
        JSONObject params = new JSONObject();
        params.put("operation", "edit");
        // The cell key ends in "fptzz", and that segment is stored as houtype on every saved row.
        new WpxsswJmMsgFormPlugin().showJmMsgMethod("tcret_tdzzswp_mx#1#fptzz", params, report, reportPlugin);
        return report.getLastShownView();
    }

    private static void row(FormView dialog, Long deduction, String jmse) {
        int row = dialog.getModel().createNewEntryRow("entity");
        dialog.getModel().setValue("taxdeduction", deduction, row);
        dialog.getModel().setValue("jmse", new BigDecimal(jmse), row);
    }

    @Test
    public void confirmSavesReliefRowsAndReturnsTheirSum() {
        FormView dialog = openDialog();
        row(dialog, d1, "100");
        row(dialog, d2, "50.5");
        dialog.invokeOperation("save");
        assertTrue(dialog.isClosed());
        // The two amounts 100 and 50.5 give 150.5, returned as a string under the adjustsumamout
        // key.
        assertEquals("150.5", ((Map<?, ?>) reportPlugin.returned).get("adjustsumamout"));
        assertEquals(2, MemStore.all("tcret_wp_jm_entry_tp").size());
        assertEquals("fptzz", MemStore.all("tcret_wp_jm_entry_tp").get(0).getString("houtype"));
        // opened again it shows the saved rows; the picker leaves out the codes in use
        FormView again = openDialog();
        assertEquals(2, again.getModel().getEntryRowCount("entity"));
        kd.bos.form.field.BasedataEdit picker = again.getControl("taxdeduction");
        kd.bos.list.ListShowParameter list = (kd.bos.list.ListShowParameter) picker.openF7(0).getFormShowParameter();
        // After two codes are saved, the reopened picker carries exactly one QFilter.
        assertEquals(1, list.getListFilterParameter().getQFilters().size());
    }

    @Test
    public void rowWithoutReliefCodeIsRefused() {
        FormView dialog = openDialog();
        row(dialog, d1, "100");
        // A row with a null deduction code makes the whole save fail: the dialog stays open, an
        // error message comes first, no row is stored and nothing is returned.
        row(dialog, null, "20");
        dialog.invokeOperation("save");
        assertFalse(dialog.isClosed());
        assertTrue(dialog.getMessages().get(0).startsWith("error"));
        assertTrue(MemStore.all("tcret_wp_jm_entry_tp").isEmpty());
        assertNull(reportPlugin.returned);
    }
}
