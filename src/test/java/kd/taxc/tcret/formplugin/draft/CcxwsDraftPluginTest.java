/*
 * Tests the fcscj, cztds and ccs tax draft forms, opened with SELECT_ORG_ID and collectiondate.
 * seedOrg clears MemStore and builds an org with an audited tax main record, a default accounting
 * org, a tax office, the CNY currency and a 1.2% price rate. Each test adds an enabled plan for
 * one tax category plus ledgers. It then checks header defaults, computed entry rows, save, and
 * reopening when the date or org changes. It also checks the small-profit flag, the accounting-org
 * picker filter and the messages shown when a plan or tax office is missing.
 */
package kd.taxc.tcret.formplugin.draft;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class CcxwsDraftPluginTest {
    /**
     * Filled from seedOrg before each test; the tests use them to seed ledgers and to compare
     * header defaults.
     */
    long org;
    long acc;
    long office;

    @Before
    public void seed() {
        long[] ids = seedOrg();
        org = ids[0];
        acc = ids[1];
        office = ids[2];
    }

    /** O1 with its audited tax main record (tax office TO1) and accounting org A1, the currency, the property tax rate: {org, acc, office}. */
    public static long[] seedOrg() {
        MemStore.clear();
        long org = save("bos_org", "number", "O1", "enable", "1").getLong("id");
        long acc = save("bos_org", "number", "A1", "enable", "1").getLong("id");
        long office = save("bastax_taxorgan", "number", "TO1").getLong("id");
        // The taxorg record reuses the org id as its own id.
        save("bastax_taxorg", "id", org, "org", org);
        save("tctb_tax_main", "orgid", org, "taxorg", org, "status", "C", "enable", "1", "taxoffice", office,
                "registertime", DateUtils.stringToDate("2020-01-01"));
        // isdefault true makes A1 the default accounting org, which the fcscj draft shows in
        // accountorg on open.
        save("bdtaxr_org_relation", "taxorg", org, "accountorg", acc, "isdefault", true);
        save("bd_currency", "id", 1L, "number", "CNY");
        // Built with create and saved afterwards, so the entry row can be added before the save.
        DynamicObject rate = create("tpo_tcret_taxrate", "number", "007", "startdate", DateUtils.stringToDate("2020-01-01"));
        DynamicObject price = rate.getDynamicObjectCollection("entryentity").addNew();
        price.set("mergecode", "01");
        price.set("taxrate", "1.2%");
        SaveServiceHelper.save(new DynamicObject[]{rate});
        return new long[]{org, acc, office};
    }

    /**
     * Saves an enabled plan with taxdimension 1 for the given tax category of this test's org.
     */
    void plan(long category) {
        save("tctb_tax_plan", "org", org, "taxtype", category, "taxdimension", "1", "enable", "1");
    }

    /** A house of the org valued 1,200,000, taxed by price each season. */
    public static void house(long org, long office, String number, long accountOrg) {
        // Worked figure: 1,200,000 × 0.7 × 1.2% = 10,080 a year, and a quarter of that is the
        // 2520.00 payable the fcscj test expects for each house.
        save("tdm_fcs_basic_info", "org", org, "accountorg", accountOrg, "enable", "1", "taxauthority", office,
                "number", number, "taxpaylimit", "season", "taxtimepoint", "seasonafter",
                "acquiredate", DateUtils.stringToDate("2023-06-10"), "assertvalue", new BigDecimal("1200000"),
                "hireassertvalue", BigDecimal.ZERO, "taxratio", new BigDecimal("0.7"));
    }

    FormView open(String formId, String date) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("SELECT_ORG_ID", org);
        p.setCustomParam("collectiondate", DateUtils.stringToDate(date));
        return FormHost.open(p);
    }

    @Test
    public void priceDraftOpensWithDefaultsComputesSavesAndReopens() {
        plan(BaseTaxCategory.FCS);
        // With this xgmnsr record, the expected relief for each house is half the payable (1260.00
        // of 2520.00), which leaves ybtse at 1260.00.
        save("bdtaxr_org_change_record", "org", org, "taxpayertype", "xgmnsr", "taxstartdate", DateUtils.stringToDate("2020-01-01"));
        house(org, office, "H1", acc);
        house(org, office, "H2", acc);
        // H3 belongs to another accounting org, A2, so only H1 and H2 become rows.
        house(org, office, "H3", save("bos_org", "number", "A2").getLong("id"));
        FormView view = open("tcret_fcscj_taxdraft", "2024-04-01");

        assertEquals(acc, ((DynamicObject) view.getModel().getValue("accountorg")).getLong("id"));
        assertEquals(office, ((DynamicObject) view.getModel().getValue("taxoffice")).getLong("id"));
        assertEquals("0", view.getModel().getValue("isxxwlqy"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            assertEquals(new BigDecimal("2520.00"), row.getBigDecimal("currentpayable"));
            assertEquals(new BigDecimal("1260.00"), row.getBigDecimal("currentjmamount"));
            assertEquals(new BigDecimal("1260.00"), row.getBigDecimal("ybtse"));
            assertEquals("CNY", row.getString("currency.number"));
        }

        view.invokeOperation("save");
        List<DynamicObject> saved = MemStore.all("tcret_fcscj_taxdraft");
        assertEquals(1, saved.size());
        assertEquals(2, saved.get(0).getDynamicObjectCollection("entryentity").size());

        // 2024-04-20 finds the draft just saved and reopens it in EDIT, while 2024-05-20 finds
        // none and opens a new form in ADDNEW.
        view.getModel().setValue("collectiondate", DateUtils.stringToDate("2024-04-20"));
        BillShowParameter reopened = (BillShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(OperationStatus.EDIT, reopened.getStatus());
        assertEquals(saved.get(0).getPkValue(), reopened.getPkId());
        view.getModel().setValue("collectiondate", DateUtils.stringToDate("2024-05-20"));
        reopened = (BillShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(OperationStatus.ADDNEW, reopened.getStatus());
    }

    @Test
    public void savedDraftGetsABillNumberByTheCodeRule() {
        plan(BaseTaxCategory.FCS);
        house(org, office, "H1", acc);
        house(org, office, "H2", acc);
        open("tcret_fcscj_taxdraft", "2024-04-01").invokeOperation("save");
        String billno = MemStore.all("tcret_fcscj_taxdraft").get(0).getString("billno");
        // String.valueOf turns a null bill number into the text "null", so a missing number fails
        // the assertion instead of throwing.
        assertTrue(billno, String.valueOf(billno).startsWith("FCSCJTAXDRAFT-"));
    }

    @Test
    public void orgWithoutEnabledPlanAndSaveWithoutRowsAreStopped() {
        // The plan exists but is disabled, so opening shows one error message, locks accountorg
        // and leaves it empty.
        DynamicObject plan = save("tctb_tax_plan", "org", org, "taxtype", BaseTaxCategory.FCS, "taxdimension", "1", "enable", "0");
        FormView view = open("tcret_fcscj_taxdraft", "2024-04-01");
        assertEquals(1, view.getMessages().size());
        assertTrue(view.getMessages().get(0).startsWith("error: "));
        assertFalse(view.isEnable("accountorg", -1));
        assertEquals(null, view.getModel().getValue("accountorg"));

        plan.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{plan});
        // With the plan enabled the form opens without messages, but there are no ledgers, so no
        // rows appear and save is refused with one message and nothing stored.
        view = open("tcret_fcscj_taxdraft", "2024-04-01");
        assertTrue(view.getMessages().isEmpty());
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
        view.invokeOperation("save");
        assertEquals(1, view.getMessages().size());
        assertTrue(MemStore.all("tcret_fcscj_taxdraft").isEmpty());
    }

    @Test
    public void changingTheOrgReopensWithItsDefaultsAndTheAccountOrgPickerIsLimited() {
        plan(BaseTaxCategory.FCS);
        FormView view = open("tcret_fcscj_taxdraft", "2024-04-01");
        // openF7 fires the picker's before-select event, which is expected to go ahead with a
        // filter containing A1's id.
        BeforeF7SelectEvent f7 = ((BasedataEdit) view.getControl("accountorg")).openF7(-1);
        assertFalse(f7.isCancel());
        assertTrue(f7.getCustomQFilters().toString().contains(String.valueOf(acc)));

        long org2 = save("bos_org", "number", "O2", "enable", "1").getLong("id");
        long acc2 = save("bos_org", "number", "A2", "enable", "1").getLong("id");
        // The second org's tax main has no taxorg, its relation to A2 is not marked default, and
        // its plan uses taxdimension 01; the reopened form is still expected to receive A2 and the
        // shared office.
        save("tctb_tax_main", "orgid", org2, "status", "C", "enable", "1", "taxoffice", office);
        save("bdtaxr_org_relation", "taxorg", org2, "accountorg", acc2, "isdefault", false);
        save("tctb_tax_plan", "org", org2, "taxtype", BaseTaxCategory.FCS, "taxdimension", "01", "enable", "1");
        // Changing the org opens a new ADDNEW form whose custom params carry org, accountorg and
        // taxoffice for O2.
        view.getModel().setValue("org", org2);
        FormShowParameter reopened = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(OperationStatus.ADDNEW, reopened.getStatus());
        assertEquals(Long.valueOf(org2), reopened.getCustomParam("org"));
        assertEquals(Long.valueOf(acc2), reopened.getCustomParam("accountorg"));
        assertEquals(Long.valueOf(office), reopened.getCustomParam("taxoffice"));
    }

    @Test
    public void smallProfitFlagComesFromTheTaxMainAndRecalculates() {
        plan(BaseTaxCategory.CZTDSYS);
        DynamicObject main = MemStore.all("tctb_tax_main").get(0);
        // Registering in 2024 with isxxwlqy true on the tax main is expected to open the cztds
        // form with the flag "1" and editable.
        main.set("registertime", DateUtils.stringToDate("2024-01-01"));
        main.set("isxxwlqy", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{main});
        // Worked figure: 1000 × 6 = 6000 a year, so 1500.00 a quarter is the currentpayable; with
        // the flag on, ybtse is expected at half, 750.00.
        save("tdm_tds_basic_info", "org", org, "accountorg", acc, "enable", "1", "taxauthority", office, "number", "L1",
                "taxtimelimit", "season", "taxtimepoint", "seasonafter", "obtaintime", DateUtils.stringToDate("2020-01-01"),
                "landarea", new BigDecimal("1000"), "taxstandard", new BigDecimal("6"));
        FormView view = open("tcret_cztds_taxdraft", "2024-04-01");
        assertEquals("1", view.getModel().getValue("isxxwlqy"));
        assertTrue(view.isEnable("isxxwlqy", -1));
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(new BigDecimal("1500.00"), row.getBigDecimal("currentpayable"));
        assertEquals(new BigDecimal("750.00"), row.getBigDecimal("ybtse"));

        // Turning the flag off recalculates the same single row, so ybtse rises to the full
        // 1500.00.
        view.getModel().setValue("isxxwlqy", "0");
        row = view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
        assertEquals(new BigDecimal("1500.00"), row.getBigDecimal("ybtse"));

        // Without a tax office, the recalc button clears the rows and two messages are expected.
        view.getModel().setValue("taxoffice", null);
        view.getControl("recalc").itemClick("recalc");
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
        assertEquals(2, view.getMessages().size());
    }

    @Test
    public void vehicleDraftTakesTheLedgersOfTheAccountingOrg() {
        plan(BaseTaxCategory.CCS);
        for (String code : new String[]{"C1", "C2"}) {
            // Both ledgers belong to the org, but only C1 names acc as accounting org while C2 has
            // 0, so only C1 becomes a row.
            save("tdm_car_tax_fund_info", "enable", "1", "withheld", "0", "org", org, "taxauthority", office, "sbqx", "4",
                    "clsbdm", code, "itemcollection", "1", "vehicleregdate", DateUtils.stringToDate("2020-01-01"),
                    "dwse", new BigDecimal("480"), "accountorg", "C1".equals(code) ? acc : 0L);
        }
        FormView view = open("tcret_ccs_taxdraft", "2024-04-01");
        // The vehicle draft leaves isxxwlqy empty, unlike the fcscj and cztds forms.
        assertEquals(null, view.getModel().getValue("isxxwlqy"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("C1", rows.get(0).getString("ccsbdm"));
        assertEquals("ccscl", rows.get(0).getString("taxtype"));
        // The single row's ybtse equals the ledger's dwse of 480, and its taxtype is ccscl.
        assertEquals(new BigDecimal("480.00"), rows.get(0).getBigDecimal("ybtse"));
    }

    @Test
    public void orgWithoutATaxOfficeOpensAndAsksForIt() {
        plan(BaseTaxCategory.FCS);
        DynamicObject main = MemStore.all("tctb_tax_main").get(0);
        // Clearing taxoffice on the tax main makes the form open with an empty tax office, one
        // message and no rows.
        main.set("taxoffice", null);
        SaveServiceHelper.save(new DynamicObject[]{main});
        FormView view = open("tcret_fcscj_taxdraft", "2024-04-01");
        assertEquals(null, view.getModel().getValue("taxoffice"));
        assertEquals(1, view.getMessages().size());
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
    }
}
