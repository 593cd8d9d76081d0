/*
 * Drives the batch operations of the tcret_query_report list (submit, audit, apply, pay,
 * cancelpay, cancelapply, unaudit, delete) and checks how they move the status fields of
 * tcvat_nsrxx declarations, their tcret_declare_main headers and their tcret_fcscj_taxdraft
 * drafts. Before each test, seed empties MemStore and builds one org and two declarations, so no
 * test sees another's records. The run helper passes both ids as one batch, while
 * single-declaration steps call executeOperate with ids[0] alone. The header and draft helpers
 * find rows by scanning MemStore for the record that points back at a declaration id, because
 * those records have ids of their own.
 */
package kd.taxc.tcret.opplugin.declarelist;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DeclareListOpsTest {
    /**
     * Id of the org saved in seed; it is set on every declaration and header that declaration
     * builds.
     */
    private long org;
    /**
     * ids[0] is SBB-1 (ybse 120.50) and ids[1] is SBB-2 (ybse 0.80); the index i taken by draft
     * and header refers to this order.
     */
    private long[] ids;

    @Before
    public void seed() {
        // Emptying the store first keeps records from an earlier test out of the MemStore scans in
        // draft, header and the delete check.
        MemStore.clear();
        org = save("bos_org", "number", "O1", "name", "Org 1").getLong("id");
        // two declarations (the second owes no more than 1 of each tax), each with its header and a draft
        ids = new long[]{declaration("SBB-1", "120.50"), declaration("SBB-2", "0.80")};
    }

    /**
     * Saves a ccxws declaration in billstatus A, declarestatus editing and paystatus unpaid with
     * one yhs row carrying ybse, then a header linked through sbbid with one entry in taxstatus A,
     * then a draft linked through declareid, and returns the declaration id. The declaration must
     * be saved first because its id is only read after that save, and both links need it.
     */
    private long declaration(String billno, String ybse) {
        DynamicObject nsrxx = create("tcvat_nsrxx", "billno", billno, "org", org, "type", "ccxws", "billstatus", "A",
                "declarestatus", "editing", "paystatus", "unpaid");
        DynamicObject row = nsrxx.getDynamicObjectCollection("entryentity").addNew();
        row.set("taxtype", "yhs");
        row.set("ybse", new BigDecimal(ybse));
        SaveServiceHelper.save(new DynamicObject[]{nsrxx});
        long id = nsrxx.getLong("id");
        DynamicObject main = create("tcret_declare_main", "sbbid", id, "org", org, "billstatus", "A");
        main.getDynamicObjectCollection("entryentity").addNew().set("taxstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{main});
        // The draft starts in the same editing / A state as the declaration, so the tests can see
        // it move along with the declaration.
        save("tcret_fcscj_taxdraft", "declareid", id, "declarestatus", "editing", "declarebillstatus", "A");
        return id;
    }

    private OperationResult run(String opKey) {
        // Both declarations go in one call, so a status rule that fails for either one decides the
        // result of the whole batch.
        return OperationServiceHelper.executeOperate(opKey, "tcret_query_report", new Object[]{ids[0], ids[1]});
    }

    private static String field(String entity, long id, String field) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getString(field);
    }

    /**
     * Returns the field of the first draft whose declareid equals ids[i], or null when none
     * matches, for example after delete has unlinked it.
     */
    private String draft(int i, String field) {
        for (DynamicObject d : MemStore.all("tcret_fcscj_taxdraft")) {
            if (d.getLong("declareid") == ids[i]) {
                return d.getString(field);
            }
        }
        return null;
    }

    /**
     * A field prefixed with "entry." is read from the header's first entry row: "entry.taxstatus"
     * drops its 6-character prefix and reads taxstatus there.
     */
    private String header(int i, String field) {
        for (DynamicObject d : MemStore.all("tcret_declare_main")) {
            if (d.getLong("sbbid") == ids[i]) {
                return field.startsWith("entry.") ? d.getDynamicObjectCollection("entryentity").get(0).getString(field.substring(6))
                        : d.getString(field);
            }
        }
        return null;
    }

    @Test
    public void submitAuditApplyPayAndTheirUndoMoveBothDeclarations() {
        assertTrue(run("submit").isSuccess());
        assertTrue(run("audit").isSuccess());
        for (int i = 0; i < 2; i++) {
            assertEquals("C", field("tcvat_nsrxx", ids[i], "billstatus"));
            assertEquals("C", header(i, "billstatus"));
            assertEquals("C", header(i, "entry.taxstatus"));
            assertEquals("C", draft(i, "declarebillstatus"));
        }
        assertTrue(run("apply").isSuccess());
        assertEquals("declared", field("tcvat_nsrxx", ids[0], "declarestatus"));
        assertEquals("unpaid", field("tcvat_nsrxx", ids[0], "paystatus"));
        assertEquals("nopay", field("tcvat_nsrxx", ids[1], "paystatus"));
        assertEquals("declared", draft(1, "declarestatus"));

        // Pay only confirms the payment. The test writes paystatus paid and paytype 0 itself, so
        // that cancelpay has a paid declaration to undo. Cancelpay is then expected to reset
        // paytype to an empty string.
        OperationResult pay = OperationServiceHelper.executeOperate("pay", "tcret_query_report", new Object[]{ids[0]});
        assertTrue(pay.isSuccess());
        DynamicObject paid = BusinessDataServiceHelper.loadSingle(ids[0], "tcvat_nsrxx");
        paid.set("paystatus", "paid");
        paid.set("paytype", "0");
        SaveServiceHelper.save(new DynamicObject[]{paid});
        assertTrue(OperationServiceHelper.executeOperate("cancelpay", "tcret_query_report", new Object[]{ids[0]}).isSuccess());
        assertEquals("unpaid", field("tcvat_nsrxx", ids[0], "paystatus"));
        assertEquals("", field("tcvat_nsrxx", ids[0], "paytype"));

        assertTrue(run("cancelapply").isSuccess());
        // Cancelapply must also undo the nopay that apply gave SBB-2, putting it back to unpaid,
        // not only return declarestatus to editing.
        assertEquals("editing", field("tcvat_nsrxx", ids[1], "declarestatus"));
        assertEquals("unpaid", field("tcvat_nsrxx", ids[1], "paystatus"));
        assertEquals("editing", draft(0, "declarestatus"));
        assertTrue(run("unaudit").isSuccess());
        assertEquals("A", header(1, "billstatus"));
        assertEquals("A", draft(1, "declarebillstatus"));
    }

    @Test
    public void wrongStatusesAreRefusedWithTheirMessagesAndNothingIsSaved() {
        OperationServiceHelper.executeOperate("submit", "tcret_query_report", new Object[]{ids[0]});
        OperationServiceHelper.executeOperate("audit", "tcret_query_report", new Object[]{ids[0]});
        // the second declaration is not audited: the whole batch is refused
        OperationResult apply = run("apply");
        assertFalse(apply.isSuccess());
        assertTrue(apply.getMessage().contains("SBB-2"));
        assertFalse(apply.getMessage().contains("SBB-1"));
        assertEquals("editing", field("tcvat_nsrxx", ids[0], "declarestatus"));
        // not declared yet: no payment, no cancelled declaration; not paid: no cancelled payment
        assertTrue(OperationServiceHelper.executeOperate("pay", "tcret_query_report", new Object[]{ids[0]}).getMessage()
                .startsWith(String.format("只有申报状态为申报成功的数据可确认缴款: %1$s %2$s 不符合条件", "Org 1", "SBB-1")));
        assertFalse(OperationServiceHelper.executeOperate("cancelapply", "tcret_query_report", new Object[]{ids[0]}).isSuccess());
        assertTrue(OperationServiceHelper.executeOperate("cancelpay", "tcret_query_report", new Object[]{ids[0]}).getMessage()
                .contains("SBB-1"));
        // declared and paid through a voucher: the declaration can no longer be cancelled
        OperationServiceHelper.executeOperate("apply", "tcret_query_report", new Object[]{ids[0]});
        // The pay record stores sbbid as the id in text form; its isvoucher value of 1 is what
        // makes the next cancelapply fail.
        save("bdtaxr_pay_record", "sbbid", String.valueOf(ids[0]), "isvoucher", "1");
        assertFalse(OperationServiceHelper.executeOperate("cancelapply", "tcret_query_report", new Object[]{ids[0]}).isSuccess());
        assertEquals("declared", field("tcvat_nsrxx", ids[0], "declarestatus"));
        // submitting again fails in the declaration's own submit, whose message comes back
        OperationResult again = OperationServiceHelper.executeOperate("submit", "tcret_query_report", new Object[]{ids[0]});
        assertFalse(again.isSuccess());
        // The header keeps billstatus C, so the refused resubmit left the audited header
        // unchanged.
        assertEquals("C", header(0, "billstatus"));
    }

    @Test
    public void nothingSelectedIsWarned() {
        // An empty selection gives a validation message rather than a silent success.
        OperationResult result = OperationServiceHelper.executeOperate("submit", "tcret_query_report", new Object[0]);
        assertEquals("请先选择需要提交的记录", result.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    public void deletingADeclarationReleasesItsDrafts() {
        // Of the two drafts, exactly one ends with a null declareid: deleting SBB-1 unlinks its
        // draft, while SBB-2's draft still points at its declaration and keeps editing.
        assertTrue(OperationServiceHelper.executeOperate("delete", "tcret_query_report", new Object[]{ids[0]}).isSuccess());
        assertEquals(1, MemStore.all("tcret_fcscj_taxdraft").stream().filter(d -> d.get("declareid") == null).count());
        assertEquals("editing", draft(1, "declarestatus"));
    }
}
