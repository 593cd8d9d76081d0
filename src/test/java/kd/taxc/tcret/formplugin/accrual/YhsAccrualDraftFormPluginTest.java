/*
 * Opens a stamp-tax accrual draft and checks how its row amounts follow edits and the breakdown
 * dialog reached from the jsje link. seed() builds a draft with two rows. Row 0 has no breakdown;
 * row 1 carries a JSON breakdown of four detail amounts for two rules and one earlier adjustment
 * record. The dialog's cards adjust those amounts, and saving writes the new jsje, payable and
 * breakdown back into the draft row. The tests also cover a breakdown given as an empty object and
 * one with an empty detail list.
 */
package kd.taxc.tcret.formplugin.accrual;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.business.accrual.AccrualTestData.date;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tcret.business.dto.YhsSjjtData;
import kd.taxc.tcret.business.dto.YhsSjjtDetail;
import kd.taxc.tcret.business.dto.YhsSjjtRecord;

public class YhsAccrualDraftFormPluginTest {

    /**
     * Id of the saved draft that open() loads in edit mode.
     */
    private long draft;
    private long org;

    @Before
    public void seed() {
        MemStore.clear();
        // The tax category is saved as enabled; the draft's taxtype points to it.
        save("bd_taxcategory", "id", BaseTaxCategory.YHS, "enable", "1");
        org = save("bos_org", "number", "O1").getLong("id");
        DynamicObject item = save("bd_taxitem", "name", "T1");
        long ruleA = save("tcsd_rule_yshtpz", "name", "Rule A", "taxitem", item).getLong("id");
        long ruleB = save("tcsd_rule_yshtpz", "name", "Rule B", "taxitem", item).getLong("id");
        List<YhsSjjtDetail> details = new ArrayList<>();
        // Rule A gets 1000 + 2000 and rule B 500 + 1500, so the details add up to 5000, row 1's
        // jsje.
        for (String[] d : new String[][]{{"" + ruleA, "1000"}, {"" + ruleA, "2000"}, {"" + ruleB, "500"}, {"" + ruleB, "1500"}}) {
            YhsSjjtDetail detail = new YhsSjjtDetail();
            detail.setRuleid(d[0]);
            detail.setType("1");
            detail.setOrg(org);
            detail.setAmount(new BigDecimal(d[1]));
            details.add(detail);
        }
        // An earlier adjustment record for rule A with zero adjustment; after a save, records hold
        // it plus one new record.
        YhsSjjtRecord earlier = new YhsSjjtRecord();
        earlier.setTitle("Rule A");
        earlier.setRuleid(ruleA);
        earlier.setAdjusttype("1");
        earlier.setPostadjust(BigDecimal.ZERO);
        YhsSjjtData data = new YhsSjjtData();
        data.setDetails(details);
        data.setRecords(new ArrayList<>(Collections.singletonList(earlier)));

        // The header sum 5.30 is row 0's 0.30 plus row 1's 5.00.
        DynamicObject draftObj = create("tcret_yhs_acccrual", "org", org, "drafttype", "yhs", "billstatus", "A", "pzhc", "0",
                "taxtype", BaseTaxCategory.YHS, "generatebusinessdoc", "false", "isxxwlqy", "0",
                "skssqq", date("2023-04-01"), "skssqz", date("2023-04-30"), "jtynsesum", new BigDecimal("5.30"));
        // Row 0 payable 0.30 is 1000 times 0.0003; it has no breakdown tag.
        row(draftObj, "T0", "1000", "0.0003", "0.30", null);
        // Row 1 payable 5.00 is 5000 times 0.001; its tag is the serialized breakdown.
        row(draftObj, "T1", "5000", "0.001", "5.00", JsonUtil.toJson(data));
        SaveServiceHelper.save(new DynamicObject[]{draftObj});
        draft = draftObj.getLong("id");
    }

    /**
     * Adds an entry row with calsource equal to jsje, zero relief and prepaid tax, and jtynse
     * equal to the payable.
     */
    private static void row(DynamicObject draft, String taxitem, String jsje, String rate, String ynse, String tag) {
        DynamicObject row = draft.getDynamicObjectCollection("entryentity").addNew();
        for (Object[] kv : new Object[][]{{"jsje", jsje}, {"calsource", jsje}, {"taxrate", rate}, {"ynse", ynse},
                {"jmse", "0"}, {"yjse", "0"}, {"jtynse", ynse}}) {
            row.set((String) kv[0], new BigDecimal((String) kv[1]));
        }
        row.set("taxitem", taxitem);
        row.set("deductiontype", "");
        row.set("details_tag", tag);
    }

    private static BigDecimal decimal(FormView view, String field, int row) {
        return (BigDecimal) view.getModel().getValue(field, row);
    }

    private FormView open() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcret_yhs_acccrual");
        p.setPkId(draft);
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("drafttype", "yhs");
        return FormHost.open(p);
    }

    @Test
    public void rowAmountsFollowEditsAndTheBreakdownAdjustment() {
        FormView view = open();

        view.getModel().setValue("jsje", new BigDecimal("2000"), 0);
        // Plain equals also checks scale, so the recomputed 2000 times 0.0003 must be exactly
        // 0.60; the header then sums to 0.60 + 5.00 = 5.60.
        assertEquals(new BigDecimal("0.60"), decimal(view, "jtynse", 0));
        assertEquals(0, new BigDecimal("5.60").compareTo((BigDecimal) view.getModel().getValue("jtynsesum")));

        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("jsje", 1);
        FormView dialog = view.getLastShownView();
        // Three cards: rule A, rule B and a manual card. Two account rows for the selected card,
        // and one earlier record.
        assertEquals(3, dialog.getModel().getEntryRowCount("entryentitycard"));
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentitylist"));
        assertEquals(1, dialog.getModel().getEntryRowCount("entryentity"));
        // Card order is not assumed; rule A is taken as index 1 whenever index 0 is not titled
        // Rule A.
        int a = "Rule A".equals(dialog.getModel().getValue("titlename", 0)) ? 0 : 1;
        // Every card gets an adjustment explanation before the save.
        for (int i = 0; i < 3; i++) {
            dialog.getModel().setValue("cardadjustexplain", "checked", i);
        }
        dialog.getModel().setValue("adjustamount", new BigDecimal("100"), a);
        // Rule A's total is 1000 + 2000 + 100 = 3100.
        assertEquals(0, new BigDecimal("3100").compareTo(decimal(dialog, "totalamount", a)));
        dialog.invokeOperation("save");

        // Row 1's jsje becomes 5000 + 100 = 5100, its payable 5100 times 0.001 = 5.10, and the
        // header 0.60 + 5.10 = 5.70.
        assertEquals(0, new BigDecimal("5100").compareTo(decimal(view, "jsje", 1)));
        assertEquals(new BigDecimal("5.10"), decimal(view, "jtynse", 1));
        assertEquals(0, new BigDecimal("5.70").compareTo((BigDecimal) view.getModel().getValue("jtynsesum")));
        YhsSjjtData back = JsonUtil.fromJson((String) view.getModel().getValue("details_tag", 1), YhsSjjtData.class);
        // The tag now holds the earlier record plus one new record, and one adjustment per card.
        assertEquals(2, back.getRecords().size());
        assertEquals(3, back.getAdjusts().size());
        // Row 0 had no breakdown, and saving row 1's dialog leaves its tag null.
        assertEquals(null, view.getModel().getValue("details_tag", 0));
    }

    @Test
    public void manualCardAdjustmentAddsToTheBreakdownTotal() {
        FormView view = open();
        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("jsje", 1);
        FormView dialog = view.getLastShownView();
        dialog.getModel().setValue("adjustamount", new BigDecimal("50"), 2);
        assertEquals(0, new BigDecimal("50").compareTo(decimal(dialog, "totalamount", 2)));
        // The adjusted sum is 3000 + 2000 + 50 = 5050.
        assertEquals(0, new BigDecimal("5050").compareTo((BigDecimal) dialog.getModel().getValue("adjustsumamount")));
        dialog.getModel().setValue("adjustamount", null, 2);
        // Clearing the manual adjustment counts as zero, so the manual total returns to 0.
        assertEquals(0, BigDecimal.ZERO.compareTo(decimal(dialog, "totalamount", 2)));
        dialog.getModel().setValue("totalamount", null, 0);
        // Clearing a card's total sets its adjustment to the negated amount.
        assertEquals(0, decimal(dialog, "amount", 0).negate().compareTo(decimal(dialog, "adjustamount", 0)));
    }

    @Test
    public void manualCardOfARowWithoutDetailsStartsWithTheCellValue() {
        FormView view = open();
        // An empty breakdown object has no details, so the dialog gives only the manual card,
        // which starts from the cell's jsje of 1000.
        view.getModel().setValue("details_tag", "{}", 0);
        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("jsje", 0);
        FormView dialog = view.getLastShownView();
        assertEquals(0, new BigDecimal("1000").compareTo(decimal(dialog, "totalamount", 0)));
        dialog.getModel().setValue("cardadjustexplain", "checked", 0);
        dialog.invokeOperation("save");
        YhsSjjtData back = JsonUtil.fromJson((String) view.getModel().getValue("details_tag", 0), YhsSjjtData.class);
        // The saved manual adjustment keeps the starting total of 1000.
        assertEquals(0, new BigDecimal("1000").compareTo(back.getAdjusts().get(0).getTotalamount()));
    }

    @Test
    public void rowWithAnEmptyDetailListOpensItsBreakdown() {
        FormView view = open();
        // An empty detail list also opens the dialog, with only one card.
        view.getModel().setValue("details_tag", "{\"details\":[]}", 0);
        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("jsje", 0);
        assertEquals(1, view.getLastShownView().getModel().getEntryRowCount("entryentitycard"));
    }
}
