/*
 * Tests the dialog that lists tax source rows still waiting for a declaration and hands the chosen
 * org, office and month back to its caller. Each test seeds rows for a fixture org in monthly
 * mode, opens the dialog, sets the declare date and clicks OK; seed puts the org into the request
 * context and the after step clears it.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.YhsTaxSourceFixture.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.YhsTaxSourceFixture;

public class GenerateSbbDialogPluginTest {
    private YhsTaxSourceFixture f;

    @Before
    public void seed() {
        f = new YhsTaxSourceFixture("month");
        f.zeroDeclare(true); // the org passes the licence guard as a zero-declare org
        RequestContext.get().setOrgId(f.org);
    }

    /**
     * Saves one source row for the fixture org and office with declare type aqsb. q and z are the
     * period start and end; sbbid 0 links the row to no declaration record, while a real id links
     * it to one.
     */
    private void source(long item, String q, String z, Object sbbid) {
        save("tcret_yhs_tax_source_info", "org", f.org, "taxitem", item, "declaretype", "aqsb", "skssqq", date(q),
                "skssqz", date(z), "taxoffice", f.office, "sbbid", sbbid);
    }

    private FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_generate_sbb");
        return FormHost.open(p);
    }

    /**
     * Puts the request org back to 0 so the org set in seed does not carry into later tests.
     */
    @After
    public void leaveTheOrg() {
        RequestContext.get().setOrgId(0L);
    }

    @Test
    public void showsTheUndeclaredSourcesAndReturnsTheChoice() {
        // A declaration record with billstatus C. Only the third row below points at it, so the
        // test expects just the two December-ending rows with sbbid 0: neither that linked row nor
        // the November row.
        long declared = save("tcvat_nsrxx", "billstatus", "C").getLong("id");
        source(f.item1, "2025-12-01", "2025-12-31", 0L);
        source(f.item2, "2025-10-01", "2025-12-31", 0L);
        source(f.item2, "2025-12-01", "2025-12-31", declared);
        source(f.item1, "2025-11-01", "2025-11-30", 0L);
        FormView view = open();
        view.getModel().setValue("declaredate", date("2026-01-15"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));

        ((Button) view.getControl("btnok")).click();
        assertTrue(view.isClosed());
        Map<?, ?> choice = (Map<?, ?>) view.getReturnData();
        assertEquals(String.valueOf(f.org), choice.get("orgid"));
        assertEquals(String.valueOf(f.office), choice.get("taxoffice"));
        assertEquals("2026-01-15", choice.get("declaremonth"));
    }

    @Test
    public void withNothingToDeclareTheDialogStaysOpen() {
        source(f.item1, "2025-11-01", "2025-11-30", 0L);
        FormView view = open();
        view.getModel().setValue("declaredate", date("2026-01-15"));
        ((Button) view.getControl("btnok")).click();
        // No row here ends in December, so OK is expected to leave the dialog open and end with a
        // tip message.
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().toString(), view.getMessages().get(view.getMessages().size() - 1).startsWith("tip"));
    }
}
