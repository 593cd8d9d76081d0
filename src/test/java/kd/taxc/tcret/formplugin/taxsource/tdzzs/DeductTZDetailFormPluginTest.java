/*
 * Opens a declaration report for declaration 500 with an org and a period. It puts into the
 * report's page cache a resultData map giving row 1's building types and clearing unit. It then
 * calls showDetailDialog with a cell key and an edit parameter object carrying the cell value 180.
 * The dialog lists one card per ruleid of the seeded detail rows plus a last manual card. Saving
 * writes one adjustment row per card and a history row per edited card, and hands the adjusted sum
 * to the report plug-in through closedCallBack.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/** Cell popups of the land VAT reports: the adjustment dialog and the relief dialog. */
public class DeductTZDetailFormPluginTest {

    /**
     * Income type written on every seeded detail row; the hbsr cell finds these rows, while the
     * swjqtsr cell in the last test finds none.
     */
    static final long HBSR = 1361447775962687488L;

    private long org;
    private long unit;
    private long r1;
    private long r2;
    /**
     * The host view the dialogs are shown from; its page cache and its billstatus custom parameter
     * are what the dialog reads.
     */
    private FormView report;
    private final ReportPlugin reportPlugin = new ReportPlugin();

    /** The report's plug-in: keeps what a cell popup returns to it. */
    static class ReportPlugin extends AbstractFormPlugin {
        /**
         * Stays null until a dialog closes with return data, which the refusal test checks.
         */
        Object returned;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            returned = e.getReturnData();
        }
    }

    /** The declaration report opened for the request of that declaration, org and period. */
    static FormView openReport(long sbbid, long org, String start, String end) {
        // The declaration id, org and period reach the report as JSON in the declareRequestData
        // custom parameter.
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(sbbid);
        request.setOrgId(org);
        request.setSkssqq(start);
        request.setSkssqz(end);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bdtaxr_declare_report");
        p.setCustomParam("declareRequestData", SerializationUtils.toJsonString(request));
        return FormHost.open(p);
    }

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        unit = save("tdm_tdzzs_clearing_unit", "org", org, "name", "Unit one").getLong("id");
        r1 = save("tcret_lvat_rule", "name", "Rule one").getLong("id");
        r2 = save("tcret_lvat_rule", "name", "Rule two").getLong("id");
        // r1 sums to 100 + 50 = 150 and r2 to 30, so the rule cards add up to the cell value of
        // 180.
        detail(r1, "100");
        detail(r1, "50");
        detail(r2, "30");
        report = openReport(500L, org, "2024-01-01", "2024-03-31");
        Map<String, Object> resultData = new HashMap<>();
        // Keys take the form entity#row#field; row 1 carries the same building types and unit as
        // the seeded detail rows.
        resultData.put("tcret_tdzzssy_mx#1#buildingtype", 11L);
        resultData.put("tcret_tdzzssy_mx#1#subbuildingtype", 12L);
        resultData.put("tcvat_nsrxx#1#taxsourceid", unit);
        report.getPageCache().put("resultData", SerializationUtils.toJsonString(resultData));
    }

    private void detail(long rule, String amount) {
        // All rows share sbbid 500, the unit and the building types; ruleid is stored as a string.
        save("tcret_tdzzs_yj_det_tp", "sbbid", 500L, "yjxm", unit, "buildingtype", 11L, "subbuildingtype", 12L,
                "incometype", HBSR, "ruleid", String.valueOf(rule), "amount", new BigDecimal(amount));
    }

    /**
     * Each call uses a new plug-in instance, so the dialog's state comes only from the store and
     * the report.
     */
    private FormView openDialog() {
        JSONObject params = new JSONObject();
        params.put("operation", "edit");
        params.put("cellvalue", new BigDecimal("180"));
        new DeductTZDetailFormPlugin().showDetailDialog("tcret_tdzzssy_mx#1#hbsr", params, report, reportPlugin);
        return report.getLastShownView();
    }

    /**
     * Returns the index of the card whose ruleid matches, or -1 if no card matches, because card
     * order is not assumed.
     */
    private static int card(FormView dialog, long rule) {
        List<DynamicObject> cards = dialog.getModel().getEntryEntity("entryentitycard");
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getLong("ruleid") == rule) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void adjustingRuleCardSavesAdjustmentAndReturnsAdjustedSum() {
        FormView dialog = openDialog();
        assertEquals("tcret_tdzzs_detail_tz", dialog.getFormShowParameter().getFormId());
        // There are three cards: r1, r2 and the manual card.
        assertEquals(3, dialog.getModel().getEntryRowCount("entryentitycard"));
        assertEquals(0, new BigDecimal("180").compareTo((BigDecimal) dialog.getModel().getValue("adjustsumamount")));
        int one = card(dialog, r1);
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) dialog.getModel().getValue("amount", one)));
        // 180 + 20 = 200, which reaches the report as the string "200.00" under adjustsumamout.
        dialog.getModel().setValue("adjustamount", new BigDecimal("20"), one);
        dialog.getModel().setValue("cardadjustexplain", "late invoice", one);
        dialog.invokeOperation("save");

        assertTrue(dialog.isClosed());
        assertEquals("200.00", ((Map<?, ?>) reportPlugin.returned).get("adjustsumamout"));
        List<DynamicObject> rows = MemStore.all("tcret_tdzzsyj_adjust_de_tp");
        // One adjustment row is saved per card, but only the edited r1 card gets a history row,
        // with postadjust 20.
        assertEquals(3, rows.size());
        List<DynamicObject> history = MemStore.all("tcret_tdzzdyj_edit_tp");
        assertEquals(1, history.size());
        assertEquals(String.valueOf(r1), history.get(0).getString("ruleid"));
        assertEquals(0, new BigDecimal("20").compareTo(history.get(0).getBigDecimal("postadjust")));

        // opened again: the card shows the saved adjustment
        FormView again = openDialog();
        // On reopening, the r1 card shows 150 + 20 = 170 and the sum shows 200.
        assertEquals(0, new BigDecimal("170").compareTo((BigDecimal) again.getModel().getValue("totalamount", card(again, r1))));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) again.getModel().getValue("adjustsumamount")));
        // A card's total is its amount plus its adjustment: clearing the adjustment gives 150, and
        // clearing the total gives an adjustment of 0 - 150 = -150.
        again.getModel().setValue("adjustamount", null, card(again, r1));
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) again.getModel().getValue("totalamount", card(again, r1))));
        again.getModel().setValue("totalamount", null, card(again, r1));
        assertEquals(0, new BigDecimal("-150").compareTo((BigDecimal) again.getModel().getValue("adjustamount", card(again, r1))));
    }

    @Test
    public void negativeSumOrSubmittedDeclarationIsRefused() {
        FormView dialog = openDialog();
        // The manual card is the last one; a total of -500 there gives 150 + 30 - 500 = -320, so
        // the save is refused with an error.
        int manual = dialog.getModel().getEntryRowCount("entryentitycard") - 1;
        dialog.getModel().setValue("totalamount", new BigDecimal("-500"), manual);
        dialog.invokeOperation("save");
        assertFalse(dialog.isClosed());
        assertTrue(dialog.getMessages().get(0).startsWith("error"));

        // With the report's billstatus set to B or C, save is refused, and each status shows its
        // own message.
        report.getFormShowParameter().setCustomParam("billstatus", "B");
        FormView submitted = openDialog();
        submitted.invokeOperation("save");
        report.getFormShowParameter().setCustomParam("billstatus", "C");
        FormView audited = openDialog();
        audited.invokeOperation("save");
        assertFalse(submitted.isClosed() || audited.isClosed());
        assertFalse(submitted.getMessages().get(0).equals(audited.getMessages().get(0)));
        // None of the refused saves writes rows or returns data to the report.
        assertTrue(MemStore.all("tcret_tdzzsyj_adjust_de_tp").isEmpty());
        assertNull(reportPlugin.returned);
    }

    @Test
    public void cellWithoutSystemRowsSavesItsValueAsTheManualTotal() {
        JSONObject params = new JSONObject();
        params.put("operation", "edit");
        params.put("cellvalue", new BigDecimal("180"));
        new DeductTZDetailFormPlugin().showDetailDialog("tcret_tdzzssy_mx#1#swjqtsr", params, report, reportPlugin);
        report.getLastShownView().invokeOperation("save");
        List<DynamicObject> rows = MemStore.all("tcret_tdzzsyj_adjust_de_tp");
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("180").compareTo(rows.get(0).getBigDecimal("totalamount")));
    }
}
