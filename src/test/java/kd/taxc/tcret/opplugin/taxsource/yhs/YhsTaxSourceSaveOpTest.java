/*
 * Saves tcret_yhs_tax_source_info bills made by a YhsTaxSourceFixture with "season" cards. It
 * checks that valid sources are stored, that a repeat is refused, and that every bill of a batch
 * gets its own check.
 */
package kd.taxc.tcret.opplugin.taxsource.yhs;

import static kd.taxc.tcret.YhsTaxSourceFixture.saveOp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemStore;
import kd.taxc.tcret.YhsTaxSourceFixture;

public class YhsTaxSourceSaveOpTest {

    @Test
    public void validSourcesAreSavedAndADuplicateIsRefused() {
        YhsTaxSourceFixture f = new YhsTaxSourceFixture("season");
        OperationResult ok = saveOp(f.source(f.item1, "aqsb", "2026-01-01", "2026-03-31"),
                f.source(f.item2, "aqsb", "2026-01-01", "2026-03-31"));
        assertTrue(ok.toString(), ok.isSuccess());
        assertEquals(2, MemStore.all("tcret_yhs_tax_source_info").size());

        // A new source with the same item, declare type and period as a stored one is a duplicate:
        // it gets one message and the count stays at 2.
        OperationResult dup = saveOp(f.source(f.item1, "aqsb", "2026-01-01", "2026-03-31"));
        assertFalse(dup.isSuccess());
        assertEquals(1, dup.getAllErrorOrValidateInfo().size());
        assertEquals(2, MemStore.all("tcret_yhs_tax_source_info").size());
    }

    @Test
    public void everyBillOfABatchIsChecked() {
        YhsTaxSourceFixture f = new YhsTaxSourceFixture("season");
        // Both two-day acsb sources are refused, and the result holds one message per bill.
        OperationResult result = saveOp(f.source(f.item1, "acsb", "2026-01-05", "2026-01-06"),
                f.source(f.item2, "acsb", "2026-01-05", "2026-01-06"));
        assertEquals(result.toString(), 2, result.getAllErrorOrValidateInfo().size());
    }
}
