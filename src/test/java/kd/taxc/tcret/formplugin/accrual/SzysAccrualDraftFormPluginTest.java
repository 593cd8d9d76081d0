/*
 * Checks the szys accrual draft form. Entry rows that pick a water source, an optional sub-item
 * and a water quantity get a computed tax that is saved. Save is refused when the draft period
 * falls outside a source's permit dates. seed stores source A with no sub-item rows, source B with
 * one sub-item row and a permit for 2023, and an empty Q1 2023 draft. open edits that draft, and
 * row adds one entry row per call.
 */
package kd.taxc.tcret.formplugin.accrual;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.business.accrual.AccrualTestData.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

public class SzysAccrualDraftFormPluginTest {

    private long draft;
    private long sourceA;
    /**
     * Kept as the object rather than an id, so a test can change its dates and save it again.
     */
    private DynamicObject sourceB;
    private long zszm;

    @Before
    public void seed() {
        MemStore.clear();
        save("bd_taxcategory", "id", BaseTaxCategory.SZYS, "enable", "1");
        long org = save("bos_org", "number", "O1").getLong("id");
        save("tctb_tax_main", "orgid", org, "taxorg", org, "status", "C", "enable", "1");
        zszm = save("tcwat_zszm", "number", "Z1").getLong("id");
        sourceA = save("tdm_water_source_dj", "number", "WS-A", "sysbb", "A", "qsxkzt", "0", "sysl", new BigDecimal("2"),
                "wblqszjs", new BigDecimal("1.5")).getLong("id");
        sourceB = create("tdm_water_source_dj", "number", "WS-B", "sysbb", "B", "qsxkzt", "1",
                "startdate", date("2023-01-01"), "enddate", date("2023-12-31"));
        // B's one sub-item row ties Z1 to amount 0.5 and loss rate 0.1, which the draft row for B
        // picks up through zszm.
        DynamicObject config = sourceB.getDynamicObjectCollection("entryentity1").addNew();
        config.set("zszm", BusinessDataServiceHelper.loadSingle(zszm, "tcwat_zszm"));
        config.set("taxamount", new BigDecimal("0.5"));
        config.set("lossrate", new BigDecimal("0.1"));
        SaveServiceHelper.save(new DynamicObject[]{sourceB});
        // The draft starts with no entry rows, so after a refused save its entry is still empty.
        draft = save("tcret_szys_accrual_draft", "org", org, "drafttype", "szys", "billstatus", "A", "pzhc", "0",
                "taxtype", BaseTaxCategory.SZYS, "generatebusinessdoc", "false",
                "skssqq", date("2023-01-01"), "skssqz", date("2023-03-31")).getLong("id");
    }

    private FormView open() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcret_szys_accrual_draft");
        p.setPkId(draft);
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("drafttype", "szys");
        return FormHost.open(p);
    }

    /**
     * zszm is set only when given, and the test passes none for source A; calsource is set last,
     * after the source and sub-item.
     */
    private static void row(FormView view, long source, Long zszm, String water) {
        int row = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("taxsource", source, row);
        if (zszm != null) {
            view.getModel().setValue("zszm", zszm, row);
        }
        view.getModel().setValue("calsource", new BigDecimal(water), row);
    }

    @Test
    public void sourceAndSubItemComputeTheTaxThatIsSaved() {
        FormView view = open();
        row(view, sourceA, null, "100");
        row(view, sourceB.getLong("id"), zszm, "1000");
        // Row 1 is source B, and choosing Z1 fills syse with the sub-item's amount 0.5.
        assertEquals(0, new BigDecimal("0.5").compareTo((BigDecimal) view.getModel().getValue("syse", 1)));
        view.invokeOperation("save");

        // The expected values match 100 × 2 × 1.5 = 300 for source A (sysl and wblqszjs) and 1000
        // × 0.5 × (1 − 0.1) = 450 for source B, with 750 as the header sum.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(draft, "tcret_szys_accrual_draft");
        assertEquals(0, new BigDecimal("300").compareTo(saved.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("jtynse")));
        assertEquals(0, new BigDecimal("450").compareTo(saved.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("jtynse")));
        assertEquals(0, new BigDecimal("750").compareTo(saved.getBigDecimal("jtynsesum")));
    }

    @Test
    public void saveRefusesAPeriodOutsideTheWaterPermit() {
        // Moving the permit start to 2023-02-01 leaves January of the Q1 draft period uncovered.
        sourceB.set("startdate", date("2023-02-01"));
        SaveServiceHelper.save(new DynamicObject[]{sourceB});
        FormView view = open();
        row(view, sourceB.getLong("id"), zszm, "1000");
        view.invokeOperation("save");

        // The refusal names the source number WS-B, and no row reaches the stored draft.
        assertTrue(view.getMessages().toString(), view.getMessages().toString().contains("WS-B"));
        assertTrue(BusinessDataServiceHelper.loadSingle(draft, "tcret_szys_accrual_draft").getDynamicObjectCollection("entryentity").isEmpty());
    }
}
