/*
 * Drives the declaration pages through the in-memory form host: each test clears MemStore, seeds
 * one org and one clearing unit, opens a page by form id, then sets org, unit and sometimes a
 * date. Each page shows a declaration page, and the request it was given is read back from the
 * last shown view's "declareRequestData" custom parameter. Assertions run on that request's
 * operation, id, bill number, template type and business values. The order org, then unit, then
 * date matters, because the unit picker refuses to open without an org and the period fields are
 * derived from the unit.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The latyj, latwp and latqs declaration pages: org, clearing unit and period open a declaration. */
public class SyDeclarePluginsTest {

    private long org;
    private long unit;

    @Before
    public void seed() {
        // The store is static and shared by all tests, so without clearing, rows from an earlier
        // test would change counts such as the single tcvat_nsrxx row checked below.
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        // The unit's startdate of 2023-05-10 becomes the default latqs period start and the lower
        // bound that refuses an end of 2023-01-31. Its paymentdeadline "season" reappears as
        // taxlimit in the latwp request.
        unit = save("tdm_tdzzs_clearing_unit", "org", org, "taxorg", org, "number", "U1", "name", "Unit one",
                "paymentdeadline", "season", "startdate", DateUtils.stringToDate("2023-05-10")).getLong("id");
    }

    private static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return FormHost.open(p);
    }

    private static DeclareRequestModel report(FormView view) {
        // Only the most recently shown view is read, so after a date change this returns the new
        // request, not the first one. The JSON is turned back into a DeclareRequestModel so
        // operation and business values can be compared.
        String json = (String) view.getLastShownView().getFormShowParameter().getCustomParam("declareRequestData");
        return SerializationUtils.fromJsonString(json, DeclareRequestModel.class);
    }

    /**
     * A declaration is found again by the page through this unit id in taxsourceid, its type and
     * its exact period, so the dates given here must be whole-period bounds.
     */
    private long declaration(String type, String start, String end, String billno) {
        return save("tcvat_nsrxx", "org", org, "type", type, "taxsourceid", unit, "billno", billno,
                "skssqq", DateUtils.stringToDate(start), "skssqz", DateUtils.stringToDate(end)).getLong("id");
    }

    @Test
    public void pickingUnitAndPeriodOpensNewOrExistingDeclaration() {
        // Covers the first quarter of 2024 for the same unit, so any date in that quarter should
        // open this row instead of a new one.
        long old = declaration("latyj", "2024-01-01", "2024-03-31", "SB-OLD");
        FormView view = open("tcret_tdzzs_yjsyxx");
        view.getModel().setValue("org", org);
        view.getModel().setValue("tdzzsxm", unit);
        // the previous quarter: a new declaration to edit
        DeclareRequestModel fresh = report(view);
        // No seeded declaration matches the period the page defaults to, so a new declaration is
        // opened for editing.
        assertEquals("edit", fresh.getOperation());
        assertEquals(String.valueOf(unit), fresh.getBusinessValue("taxsourceid"));
        // the new declaration's header is written on save, not on opening
        assertEquals(1, MemStore.all("tcvat_nsrxx").size());
        // a date of the first quarter of 2024: the existing one, read-only
        view.getModel().setValue("skssqz", DateUtils.stringToDate("2024-02-15"));
        // A mid-quarter end of 2024-02-15 widens to 2024-01-01..2024-03-31. That matches the
        // seeded row, so the request switches to read with its id, and declarenumber shows its
        // bill number.
        assertEquals("2024-01-01", DateUtils.format((Date) view.getModel().getValue("skssqq")));
        assertEquals("2024-03-31", DateUtils.format((Date) view.getModel().getValue("skssqz")));
        assertEquals("read", report(view).getOperation());
        assertEquals(Long.valueOf(old), report(view).getId());
        assertEquals("SB-OLD", view.getModel().getValue("declarenumber"));

        // latqs: an end before the unit's start is refused
        FormView qs = open("tcret_tdzzs_qssyxx");
        qs.getModel().setValue("org", org);
        qs.getModel().setValue("tdzzsxm", unit);
        // With no end yet, the latqs start defaults to the unit's own startdate.
        assertEquals("2023-05-10", DateUtils.format((Date) qs.getModel().getValue("skssqq")));
        assertEquals("latqs", report(qs).getTemplateType());
        // The form count is taken before the bad date so the check after it proves a refused date
        // opens no page. The value is also cleared and a message is added.
        int shown = qs.getShownForms().size();
        qs.getModel().setValue("skssqz", DateUtils.stringToDate("2023-01-31"));
        assertNull(qs.getModel().getValue("skssqz"));
        assertTrue(qs.getMessages().toString().contains("\u6240\u5c5e\u7a0e\u671f\u586b\u5199\u4e0d\u6b63\u786e"));
        assertEquals(shown, qs.getShownForms().size());
    }

    @Test
    public void aTypedDateOfANewPeriodOpensItsNewDeclarationToEdit() {
        // Each case lists the form id, the field typed, the typed date and the expected derived
        // start. 2024-08-08 typed as the latyj start gives 2024-07-01, the start of its quarter.
        // 2024-02-10 typed as the latwp end gives 2024-01-01.
        String[][] cases = {{"tcret_tdzzs_yjsyxx", "skssqq", "2024-08-08", "2024-07-01"},
                {"tdm_tdzzs_wpxsswdj", "skssqz", "2024-02-10", "2024-01-01"}};
        for (String[] c : cases) {
            FormView view = open(c[0]);
            view.getModel().setValue("org", org);
            view.getModel().setValue("tdzzsxm", unit);
            view.getModel().setValue(c[1], DateUtils.stringToDate(c[2]));
            assertEquals(c[3], DateUtils.format((Date) view.getModel().getValue("skssqq")));
            assertEquals("edit", report(view).getOperation());
            // Nothing is seeded for these periods, so the page opens a new declaration whose bill
            // number it also writes into declarenumber.
            assertEquals(view.getModel().getValue("declarenumber"), report(view).getBillNo());
        }
    }

    @Test
    public void unitPickerNeedsAnOrgAndListsItsUnits() {
        FormView view = open("tdm_tdzzs_wpxsswdj");
        BasedataEdit xm = view.getControl("tdzzsxm");
        // Without an org the F7 event is cancelled and a message starting with "tip" is shown.
        assertTrue(xm.openF7(0).isCancel());
        assertTrue(view.getMessages().get(0).startsWith("tip"));
        view.getModel().setValue("org", org);
        BeforeF7SelectEvent evt = xm.openF7(0);
        // Once an org is set, the list is filtered to units whose taxorg equals that org, rendered
        // as "taxorg = <id>".
        assertEquals("taxorg = " + org, ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getFilter().toString());
    }

    @Test
    public void latwpRequestCarriesUnitAndItsPaymentDeadline() {
        FormView view = open("tdm_tdzzs_wpxsswdj");
        view.getModel().setValue("org", org);
        view.getModel().setValue("tdzzsxm", unit);
        DeclareRequestModel request = report(view);
        assertEquals("latwp", request.getTemplateType());
        // The latwp request carries the unit under latprojectid, while latyj uses taxsourceid.
        assertEquals(String.valueOf(unit), request.getBusinessValue("latprojectid"));
        assertEquals("season", request.getBusinessValue("taxlimit"));
        assertEquals("tdm_tdzzs_clearing_unit", request.getExtendParams().get("taxsourcetype"));
    }

    @Test
    public void unitPickedAgainAfterOrgChangeOpensDeclaration() {
        FormView view = open("tcret_tdzzs_yjsyxx");
        view.getModel().setValue("org", org);
        view.getModel().setValue("tdzzsxm", unit);
        long other = save("bos_org", "number", "O2").getLong("id");
        // Changing the org clears the unit and the end date. Picking the same unit again must then
        // show exactly one more page, as a first pick would.
        view.getModel().setValue("org", other);
        assertNull(view.getModel().getValue("tdzzsxm"));
        assertNull(view.getModel().getValue("skssqz"));
        int shown = view.getShownForms().size();
        view.getModel().setValue("tdzzsxm", unit);
        assertEquals(shown + 1, view.getShownForms().size());
    }

    @Test
    public void latqsStartAfterEndIsRefusedAfterPickingUnit() {
        FormView qs = open("tcret_tdzzs_qssyxx");
        qs.getModel().setValue("org", org);
        qs.getModel().setValue("tdzzsxm", unit);
        // A start of 2099-01-01 lies after the end derived from picking the unit, so the start is
        // cleared and exactly one message is shown.
        qs.getModel().setValue("skssqq", DateUtils.stringToDate("2099-01-01"));
        assertNull(qs.getModel().getValue("skssqq"));
        assertEquals(1, qs.getMessages().size());
    }

    @Test
    public void latqsStartAfterEndIsRefusedAfterPickingUnitOfTheSameStart() {
        // This second unit has the same startdate as the first, so re-picking leaves the start
        // value unchanged. The later refusal shows the bound still holds after such a re-pick.
        long twin = save("tdm_tdzzs_clearing_unit", "org", org, "taxorg", org, "number", "U2",
                "startdate", DateUtils.stringToDate("2023-05-10")).getLong("id");
        FormView qs = open("tcret_tdzzs_qssyxx");
        qs.getModel().setValue("org", org);
        qs.getModel().setValue("tdzzsxm", unit);
        qs.getModel().setValue("tdzzsxm", twin);
        qs.getModel().setValue("skssqq", DateUtils.stringToDate("2099-01-01"));
        assertNull(qs.getModel().getValue("skssqq"));
    }
}
