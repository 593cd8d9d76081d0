/*
 * Saves three stamp-tax source rows: one with sbbid 0, one with no sbbid, and one pointing at a
 * saved declaration. Each is deleted separately. The first two deletes succeed, while the tied row
 * is refused with exactly one message and is the only row left.
 */
package kd.taxc.tcret.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcret.TestData;

public class YhsTaxSourceDeleteOpTest {

    private static OperationResult delete(long id) {
        // Each delete loads a fresh copy from the store and passes it as the operation's data
        // object.
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(id, "tcret_yhs_tax_source_info");
        return OperationServiceHelper.executeOperate("delete", "tcret_yhs_tax_source_info", new DynamicObject[]{loaded}, OperateOption.create());
    }

    @Test
    public void sourcesTiedToADeclarationAreKept() {
        MemStore.clear();
        long sbb = TestData.save("tcvat_nsrxx", "billstatus", "A").getLong("id");
        // A zero sbbid and a missing sbbid are both treated as untied and deleted.
        long free1 = TestData.save("tcret_yhs_tax_source_info", "sbbid", 0L).getLong("id");
        long free2 = TestData.save("tcret_yhs_tax_source_info").getLong("id");
        long locked = TestData.save("tcret_yhs_tax_source_info", "sbbid", sbb).getLong("id");

        assertTrue(delete(free1).isSuccess());
        assertTrue(delete(free2).isSuccess());
        OperationResult refused = delete(locked);
        assertFalse(refused.isSuccess());
        assertEquals(1, refused.getAllErrorOrValidateInfo().size());
        assertEquals(1, MemStore.all("tcret_yhs_tax_source_info").size());
        assertEquals(locked, MemStore.all("tcret_yhs_tax_source_info").get(0).getLong("id"));
    }
}
