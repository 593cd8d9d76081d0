/*
 * Tests how declaration generation uses audited tax drafts. Setup takes the org, account org and
 * tax office from CcxwsDraftPluginTest.seedOrg, enables an FCS tax plan with dimension "1" and
 * adds houses H1 and H2. A test opens a draft form through auditedDraft, calls
 * DeclareServiceHelper.generate, and checks both the summary TP rows and the fields written back
 * to the draft. Later operations on tcret_query_report update or clear those fields again. A
 * missing or refused draft stops generation before anything is written.
 */
package kd.taxc.tcret.business.draft;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.tcret.business.declare.DeclareServiceHelper;
import kd.taxc.tcret.formplugin.draft.CcxwsDraftPluginTest;

public class DraftDeclarationTest {
    long org;
    long acc;
    long office;

    @Before
    public void seed() {
        long[] ids = CcxwsDraftPluginTest.seedOrg();
        org = ids[0];
        acc = ids[1];
        office = ids[2];
        // Dimension "1" makes the FCS plan require drafts; DraftRulesTest shows that "2" alone
        // does not.
        save("tctb_tax_plan", "org", org, "taxtype", BaseTaxCategory.FCS, "taxdimension", "1", "enable", "1");
        CcxwsDraftPluginTest.house(org, office, "H1", acc);
        CcxwsDraftPluginTest.house(org, office, "H2", acc);
    }

    /** A price draft of April made, saved, submitted and audited on its form. */
    long auditedDraft() {
        return auditedDraft("tcret_fcscj_taxdraft");
    }

    /**
     * Opens the given draft form for the org with collection date 2024-04-01, runs save, submit
     * and audit in that order, and returns the id of the audited draft.
     */
    long auditedDraft(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("SELECT_ORG_ID", org);
        p.setCustomParam("collectiondate", DateUtils.stringToDate("2024-04-01"));
        FormView view = FormHost.open(p);
        view.invokeOperation("save");
        view.invokeOperation("submit");
        view.invokeOperation("audit");
        return view.getModel().getDataEntity().getLong("id");
    }

    /**
     * The execute time of 2024-04-15 falls in April, the month the drafts were collected for.
     */
    DeclareRequest request() {
        DeclareRequest req = new DeclareRequest();
        req.setOrgId(String.valueOf(org));
        req.setTaxauthority(office);
        req.setExecuteTime(DateUtils.stringToDate("2024-04-15"));
        return req;
    }

    @Test
    public void declarationTakesTheAuditedDraftAndWritesItsStatusBack() {
        long draftId = auditedDraft();
        DeclareServiceHelper.generate(request());

        DynamicObject draft = MemStore.load("tcret_fcscj_taxdraft", draftId);
        DynamicObject declaration = MemStore.all("tcret_declare_main_tp").get(0);
        // After generation the draft stays audited (C), but it now carries the declaration's
        // billno, declarestatus editing and declarebillstatus A.
        assertEquals("C", draft.getString("billstatus"));
        assertEquals(declaration.getString("billno"), draft.getString("declarenumber"));
        assertEquals("editing", draft.getString("declarestatus"));
        assertEquals("A", draft.getString("declarebillstatus"));
        long declareId = draft.getLong("declareid");
        List<DynamicObject> rows = MemStore.all("tcret_pbt_fcs_price_sum_tp");
        // There is one price summary row per house, and each is linked through draftid to an entry
        // of the draft.
        assertEquals(2, rows.size());
        List<Object> entryIds = new java.util.ArrayList<>();
        for (DynamicObject entry : draft.getDynamicObjectCollection("entryentity")) {
            entryIds.add(entry.getPkValue());
        }
        for (DynamicObject row : rows) {
            assertEquals(new BigDecimal("2520.00"), row.getBigDecimal("ybtse"));
            assertTrue(entryIds.contains(row.get("draftid")));
        }

        // Submitting the declaration moves the draft's declarebillstatus from A to B.
        assertTrue(OperationServiceHelper.executeOperate("submit", "tcret_query_report", new Object[]{declareId}).isSuccess());
        assertEquals("B", MemStore.load("tcret_fcscj_taxdraft", draftId).getString("declarebillstatus"));
        // Deleting the declaration clears declarenumber and declareid on the draft.
        assertTrue(OperationServiceHelper.executeOperate("delete", "tcret_query_report", new Object[]{declareId}).isSuccess());
        draft = MemStore.load("tcret_fcscj_taxdraft", draftId);
        assertNull(draft.get("declarenumber"));
        assertNull(draft.get("declareid"));
    }

    @Test
    public void eachCategorysDraftPointsToItsOwnDeclaration() {
        // This adds a second category with its own plan and land source, so generation makes two
        // declarations.
        save("tctb_tax_plan", "org", org, "taxtype", BaseTaxCategory.CZTDSYS, "taxdimension", "1", "enable", "1");
        save("tdm_tds_basic_info", "org", org, "accountorg", acc, "enable", "1", "taxauthority", office, "number", "L1",
                "taxtimelimit", "season", "taxtimepoint", "seasonafter", "obtaintime", DateUtils.stringToDate("2020-01-01"),
                "landarea", new BigDecimal("1000"), "taxstandard", new BigDecimal("6"));
        long priceDraft = auditedDraft();
        long landDraft = auditedDraft("tcret_cztds_taxdraft");
        DeclareServiceHelper.generate(request());

        assertEquals(2, MemStore.all("tcret_declare_main_tp").size());
        for (DynamicObject declaration : MemStore.all("tcret_declare_main_tp")) {
            String taxtype = declaration.getDynamicObjectCollection("entryentity").get(0).getString("taxtype");
            // The taxtype of the declaration's first entry tells which draft it belongs to. Any
            // code other than fcscj is taken as the land one.
            DynamicObject draft = "fcscj".equals(taxtype) ? MemStore.load("tcret_fcscj_taxdraft", priceDraft)
                    : MemStore.load("tcret_cztds_taxdraft", landDraft);
            assertEquals(declaration.getString("billno"), draft.getString("declarenumber"));
        }
    }

    @Test
    public void aMissingOrMismatchingDraftStopsTheDeclaration() {
        String name = kd.taxc.tcret.common.enums.TcretDraftEnum.FCS_BY_PRICE.getNameStr();
        try {
            // With no draft at all, the error names one missing draft per house, as the category
            // name followed by H1 and H2.
            DeclareServiceHelper.generate(request());
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(name + "H1") && e.getMessage().contains(name + "H2"));
        }
        long draftId = auditedDraft();
        DynamicObject draft = MemStore.load("tcret_fcscj_taxdraft", draftId);
        // The audited draft is changed to isxxwlqy "1" under billno DG-1. Generation then refuses
        // it, and the error names the draft by that billno.
        draft.set("isxxwlqy", "1");
        draft.set("billno", "DG-1");
        SaveServiceHelper.update(new DynamicObject[]{draft});
        try {
            DeclareServiceHelper.generate(request());
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(name) && e.getMessage().contains("DG-1"));
        }
        // Neither failure leaves a declaration, a summary row or a link on the draft.
        assertTrue(MemStore.all("tcret_declare_main_tp").isEmpty());
        assertTrue(MemStore.all("tcret_pbt_fcs_price_sum_tp").isEmpty());
        assertNull(MemStore.load("tcret_fcscj_taxdraft", draftId).get("declarenumber"));
    }

    @Test
    public void forASmallScaleTaxpayerTheDraftReliefMovesToTheReliefRows() {
        // The xgmnsr record makes the org a small-scale taxpayer from 2020, which adds relief
        // rows.
        save("bdtaxr_org_change_record", "org", org, "taxpayertype", "xgmnsr", "taxstartdate", DateUtils.stringToDate("2020-01-01"));
        auditedDraft();
        DeclareServiceHelper.generate(request());

        List<DynamicObject> rows = MemStore.all("tcret_pbt_fcs_price_sum_tp");
        // Each house gets a normal row with currentjmamount left null, plus a relief row of
        // 1260.00, half of the 2520.00 tax.
        assertEquals(4, rows.size());
        for (DynamicObject row : rows) {
            boolean relief = "1".equals(row.getString("isxgm"));
            assertEquals(relief ? new BigDecimal("1260.00") : null, row.get("currentjmamount"));
        }
    }

    @Test
    public void hireAndVehicleDraftsAreMatchedBySourceAndTaken() {
        save("tctb_tax_plan", "org", org, "taxtype", BaseTaxCategory.CCS, "taxdimension", "1", "enable", "1");
        // The houses are disabled so that no price draft is needed, and only hire and vehicle
        // drafts are taken.
        for (DynamicObject house : MemStore.all("tdm_fcs_basic_info")) {
            house.set("enable", "0");
            SaveServiceHelper.save(new DynamicObject[]{house});
        }
        DynamicObject rental = create("tdm_house_rental_info", "org", org, "accountorg", acc, "enable", "1", "taxauthority", office,
                "fcsbyhirelimit", "season", "taxtimepoint", "seasonafter", "contractstart", DateUtils.stringToDate("2023-07-01"),
                "leasecontractno", "L-1");
        DynamicObject rent = rental.getDynamicObjectCollection("rententryentity").addNew();
        rent.set("startdate", DateUtils.stringToDate("2023-07-01"));
        rent.set("enddate", DateUtils.stringToDate("2024-06-30"));
        // Rent of 30000 is recorded for the first quarter of 2024. At the 12% rate of mergecode
        // 02, it gives the hire tax of 3600.00.
        DynamicObject q1 = rent.getDynamicObjectCollection("subentryentity").addNew();
        q1.set("skperiod", DateUtils.getChinesePeriod("season", DateUtils.stringToDate("2024-01-01")));
        q1.set("rental", new BigDecimal("30000"));
        SaveServiceHelper.save(new DynamicObject[]{rental});
        DynamicObject hireRate = MemStore.all("tpo_tcret_taxrate").get(0);
        DynamicObject hire = hireRate.getDynamicObjectCollection("entryentity").addNew();
        hire.set("mergecode", "02");
        hire.set("taxrate", "12%");
        SaveServiceHelper.save(new DynamicObject[]{hireRate});
        // A vehicle source with unit tax dwse 480, which becomes the ybtse of the vehicle row.
        save("tdm_car_tax_fund_info", "enable", "1", "withheld", "0", "org", org, "taxauthority", office, "sbqx", "4",
                "clsbdm", "C1", "itemcollection", "1", "vehicleregdate", DateUtils.stringToDate("2020-01-01"),
                "dwse", new BigDecimal("480"), "accountorg", acc);
        long hireDraft = auditedDraft("tcret_fcscz_taxdraft");
        long carDraft = auditedDraft("tcret_ccs_taxdraft");
        DeclareServiceHelper.generate(request());

        DynamicObject hireRow = MemStore.all("tcret_pbt_fcs_hire_sum_tp").get(0);
        assertEquals(new BigDecimal("3600.00"), hireRow.getBigDecimal("ybtse"));
        assertEquals("L-1", hireRow.getString("leasecontractno"));
        DynamicObject carRow = MemStore.all("tcret_pbt_ccs_sum_tp").get(0);
        assertEquals(new BigDecimal("480.00"), carRow.getBigDecimal("ybtse"));
        assertTrue(carRow.getLong("draftid") > 0);
        // Both drafts are linked as declared, with declarebillstatus A.
        assertEquals("A", MemStore.load("tcret_ccs_taxdraft", carDraft).getString("declarebillstatus"));
        assertEquals("A", MemStore.load("tcret_fcscz_taxdraft", hireDraft).getString("declarebillstatus"));
    }
}
