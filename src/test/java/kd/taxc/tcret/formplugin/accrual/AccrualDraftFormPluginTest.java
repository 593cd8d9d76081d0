/*
 * Drives the CCS accrual draft form and its sibling forms through FormHost, with all records kept
 * in MemStore. Each test seeds an org whose monthly plan comes from orgWithPlan, then opens a
 * draft form with drafttype, org and accrualdate custom parameters. The form is expected to work
 * out the tax period (skssqq/skssqz) from the plan and the date, and to reopen a saved draft of
 * that period. It should report when no plan applies and run submit, audit and checkjtd. The
 * workflow view tcret_accrual_wfview is checked to redirect to the draft form.
 */
package kd.taxc.tcret.formplugin.accrual;

import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.business.accrual.AccrualTestData.date;
import static kd.taxc.tcret.business.accrual.AccrualTestData.generate;
import static kd.taxc.tcret.business.accrual.AccrualTestData.orgWithPlan;
import static kd.taxc.tcret.business.accrual.AccrualTestData.plan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

public class AccrualDraftFormPluginTest {

    /**
     * Id of the org built in seed; dateWithoutPlanShowsItsMessage swaps in an org with no plan
     * before it opens the form.
     */
    private long org;

    @Before
    public void seed() {
        // Clearing the in-memory store keeps records from one test out of the next.
        MemStore.clear();
        save("bd_taxcategory", "id", BaseTaxCategory.CCS, "enable", "1");
        org = orgWithPlan("O1", BaseTaxCategory.CCS, "month");
    }

    private FormView open(String accrualDate) {
        return open("tcret_ccs_accrual_draft", "ccs", accrualDate);
    }

    private FormView open(String formId, String draftType, String accrualDate) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("drafttype", draftType);
        p.setCustomParam("org", org);
        p.setCustomParam("accrualdate", date(accrualDate));
        return FormHost.open(p);
    }

    @Test
    public void orgAndDateOpenTheExistingDraftOfThePlanPeriod() {
        save("tctb_tax_main", "orgid", org, "taxorg", org, "status", "C", "enable", "1");
        long april = save("tcret_ccs_accrual_draft", "org", org, "drafttype", "ccs", "pzhc", "0", "billstatus", "A",
                "taxtype", BaseTaxCategory.CCS, "billno", "AC-1", "generatebusinessdoc", "false", "skssqq", date("2023-04-01"), "skssqz", date("2023-04-30")).getLong("id");
        // With a monthly plan, accrual date 2023-04-10 is expected to give the previous month, so
        // skssqz is 2023-03-31.
        FormView view = open("2023-04-10");
        assertEquals(date("2023-03-31"), view.getModel().getValue("skssqz"));
        // Moving the date into May makes the period April 2023, which matches the saved draft, so
        // that draft is shown instead of a new one.
        view.getModel().setValue("accrualdate", date("2023-05-10"));
        FormView draft = view.getLastShownView();
        assertEquals(april, ((BillShowParameter) draft.getFormShowParameter()).getPkId());

        // Billstatus goes from A to B on submit and from B to C on audit; checkjtd runs only after
        // that.
        draft.invokeOperation("submit");
        assertEquals("B", MemStore.all("tcret_ccs_accrual_draft").get(0).getString("billstatus"));
        draft.invokeOperation("audit");
        assertEquals("C", MemStore.all("tcret_ccs_accrual_draft").get(0).getString("billstatus"));
        draft.invokeOperation("checkjtd");
        // The last shown form is the provisions list, which gets the draft's bill number AC-1 as
        // entitynumber.
        ListShowParameter bills = (ListShowParameter) draft.getShownForms().get(draft.getShownForms().size() - 1);
        assertEquals("itp_proviston_taxes", bills.getBillFormId());
        assertEquals("AC-1", bills.getCustomParam("entitynumber"));
    }

    @Test
    public void propertyAndEnvironmentalDraftFormsTakeThePeriodOfTheirPlans() {
        save("bd_taxcategory", "id", BaseTaxCategory.FCS, "enable", "1");
        save("bd_taxcategory", "id", BaseTaxCategory.HBS, "enable", "1");
        // A seasonal plan takes the previous quarter, so 2023-04-10 starts the period on
        // 2023-01-01, while the monthly HBS plan starts it on 2023-03-01.
        plan(org, BaseTaxCategory.FCS, "season", "1");
        plan(org, BaseTaxCategory.HBS, "month", "1");
        FormView fcs = open("tcret_fcs_accrual_draft", "fcs", "2023-04-10");
        assertEquals(date("2023-01-01"), fcs.getModel().getValue("skssqq"));
        FormView hbs = open("tcret_hbs_accrual_draft", "hjbhs", "2023-04-10");
        assertEquals(date("2023-03-01"), hbs.getModel().getValue("skssqq"));
    }

    @Test
    public void dateWithoutPlanShowsItsMessage() {
        // O2 has no plan, so the form puts the no-plan message first and leaves the period empty.
        org = save("bos_org", "number", "O2").getLong("id");
        FormView view = open("2023-05-10");
        assertTrue(view.getMessages().toString(), view.getMessages().get(0).contains("\u5f53\u524d\u7ec4\u7ec7\u65e0\u53ef\u7528\u8ba1\u63d0\u65b9\u6848"));
        assertNull(view.getModel().getValue("skssqq"));
    }

    @Test
    public void generatedDraftOpensFromTheWorkflowViewOnceAudited() {
        save("tctb_tax_main", "orgid", org, "taxorg", org, "status", "C", "enable", "1");
        save("tdm_car_tax_fund_info", "org", org, "enable", "1", "withheld", "0", "vehicleregdate", date("2023-01-15"),
                "itemcollection", "1", "dwse", new BigDecimal("360"), "zbzl", BigDecimal.ONE);
        // generate gets accrual date 2023-05-10 and the April period; the test then takes the
        // first stored draft as the generated one.
        generate("ccs", org, "2023-05-10", "2023-04-01", "2023-04-30");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcret_accrual_wfview");
        p.setPkId(MemStore.all("tcret_ccs_accrual_draft").get(0).getLong("id"));
        p.setStatus(OperationStatus.VIEW);
        // A VIEW-status open of the workflow view redirects, and getLastShownView is the draft
        // form it opened, where the operations run.
        FormView draft = FormHost.open(p).getLastShownView();
        draft.invokeOperation("submit");
        draft.invokeOperation("audit");
        assertEquals("C", MemStore.all("tcret_ccs_accrual_draft").get(0).getString("billstatus"));
        // Reopening after audit, the redirected form is expected to show the newjtd control.
        assertTrue(FormHost.open(p).getLastShownView().isVisible("newjtd"));
    }
}
