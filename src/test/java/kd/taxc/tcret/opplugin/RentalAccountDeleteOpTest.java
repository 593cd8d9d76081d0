/*
 * Seeds two rent ledgers plus, for each ledger id and for an unmatched "99", one collected account
 * row and one adjustment row. Deleting the first ledger must remove that ledger and only the rows
 * keyed to its id, leaving the second ledger's rows and the "99" rows in place.
 */
package kd.taxc.tcret.opplugin;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Deleting a rent ledger takes its collected account rows and adjustments with it, and only those. */
public class RentalAccountDeleteOpTest {

    private static void rows(long org, String rentid, String start) {
        save("tcret_zjcj_accdet", "org", org, "rentid", rentid, "skssqq", DateUtils.stringToDate(start),
                "skssqz", DateUtils.stringToDate("2024-06-30"));
        // Adjustment rows carry the ledger id with "_modify" appended, so the delete must match on
        // that suffixed key, not the bare id.
        save("tcret_adjust_detail", "org", org, "rentid", rentid + "_modify", "skssqq", DateUtils.stringToDate(start),
                "skssqz", DateUtils.stringToDate("2024-06-30"));
    }

    private static List<String> rentids(String entity) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject o : MemStore.all(entity)) {
            ids.add(o.getString("rentid"));
        }
        return ids;
    }

    @Test
    public void deleteRemovesOnlyTheLedgersRows() {
        MemStore.clear();
        long org = save("bos_org", "number", "O1").getLong("id");
        DynamicObject first = save("tcret_rental_account", "number", "R1");
        String a = first.getString("id");
        String b = save("tcret_rental_account", "number", "R2").getString("id");
        rows(org, a, "2024-01-01");
        rows(org, b, "2024-01-01");
        // "99" matches no ledger, so its rows, which also have a different period start, must
        // survive the delete.
        rows(org, "99", "2024-04-01");

        OperationResult result = OperationServiceHelper.executeOperate("delete", "tcret_rental_account",
                new DynamicObject[]{first}, OperateOption.create());

        assertTrue(result.isSuccess());
        assertEquals(1, MemStore.all("tcret_rental_account").size());
        // The expected lists follow MemStore's storage order once the first ledger's rows are
        // gone.
        assertEquals(Arrays.asList(b, "99"), rentids("tcret_zjcj_accdet"));
        assertEquals(Arrays.asList(b + "_modify", "99_modify"), rentids("tcret_adjust_detail"));
    }
}
