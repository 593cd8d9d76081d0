/*
 * Checks that delete and unaudit on tax drafts (tcret_fcscz_taxdraft, tcret_ccs_taxdraft) are
 * refused while a declaration uses the draft. Drafts are saved straight into a MemStore that is
 * cleared before each test, then passed as objects to executeOperate through run.
 */
package kd.taxc.tcret.opplugin.draft;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class CcxwsDraftOpTest {

    @Before
    public void clear() {
        MemStore.clear();
    }

    OperationResult run(String op, String entity, DynamicObject... drafts) {
        return OperationServiceHelper.executeOperate(op, entity, drafts, OperateOption.create());
    }

    @Test
    public void deleteIsRefusedForADraftThatADeclarationUses() {
        // D1 carries declarenumber SB-1, so its delete is refused with a message naming D1. D2 has
        // no declarenumber and is deleted, so only D1 is left in the store.
        DynamicObject used = save("tcret_fcscz_taxdraft", "billno", "D1", "declarenumber", "SB-1");
        DynamicObject free = save("tcret_fcscz_taxdraft", "billno", "D2");

        OperationResult refused = run("delete", "tcret_fcscz_taxdraft", used);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getAllErrorOrValidateInfo().get(0).getMessage().contains("D1"));
        assertTrue(run("delete", "tcret_fcscz_taxdraft", free).isSuccess());
        assertEquals(1, MemStore.all("tcret_fcscz_taxdraft").size());
        assertEquals("D1", MemStore.all("tcret_fcscz_taxdraft").get(0).getString("billno"));
    }

    @Test
    public void unauditIsRefusedOnlyWhileTheDeclarationIsSubmittedOrAudited() {
        // A declarebillstatus of B or C blocks unaudit and A lets it through. The two refused
        // drafts, passed together, give two messages in the order passed, and the second names the
        // declaration number SB-2 rather than the bill number.
        DynamicObject submitted = save("tcret_ccs_taxdraft", "billno", "D1", "billstatus", "C", "declarenumber", "SB-1", "declarebillstatus", "B");
        DynamicObject audited = save("tcret_ccs_taxdraft", "billno", "D2", "billstatus", "C", "declarenumber", "SB-2", "declarebillstatus", "C");
        DynamicObject editing = save("tcret_ccs_taxdraft", "billno", "D3", "billstatus", "C", "declarenumber", "SB-3", "declarebillstatus", "A");

        OperationResult refused = run("unaudit", "tcret_ccs_taxdraft", submitted, audited);
        assertFalse(refused.isSuccess());
        assertEquals(2, refused.getAllErrorOrValidateInfo().size());
        assertTrue(refused.getAllErrorOrValidateInfo().get(1).getMessage().contains("SB-2"));
        assertTrue(run("unaudit", "tcret_ccs_taxdraft", editing).isSuccess());
        // Only D3 goes back to billstatus A; the two refused drafts stay C.
        for (DynamicObject d : MemStore.all("tcret_ccs_taxdraft")) {
            assertEquals("D3".equals(d.getString("billno")) ? "A" : "C", d.getString("billstatus"));
        }
    }
}
