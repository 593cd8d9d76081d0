/*
 * Deletes two draft accruals by primary key, a stamp-tax one for org and a property-tax one for
 * other. It then checks which period details go with them. Of five details, only the two for org
 * with exactly 2023-04-01..2023-04-30 are removed. The May detail, other's April detail and a
 * Feb–Apr detail stay, leaving three.
 */
package kd.taxc.tcret.opplugin;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TcretAccrualDeleteOpTest {

    private static DynamicObject draft(long org, Long taxtype, String q, String z) {
        return save("tcret_yhs_acccrual", "org", org, "taxtype", taxtype, "skssqq", DateUtils.stringToDate(q),
                "skssqz", DateUtils.stringToDate(z), "billstatus", "A");
    }

    private static void detail(long org, String q, String z) {
        save("tcret_yhs_sjjt_detail", "org", org, "skssqq", DateUtils.stringToDate(q), "skssqz", DateUtils.stringToDate(z));
    }

    @Test
    public void deletingStampDraftsDeletesTheirPeriodDetailsOnly() {
        MemStore.clear();
        long org = save("bos_org", "number", "O1").getLong("id");
        long other = save("bos_org", "number", "O2").getLong("id");
        DynamicObject april = draft(org, BaseTaxCategory.YHS, "2023-04-01", "2023-04-30");
        DynamicObject fcs = draft(other, BaseTaxCategory.FCS, "2023-04-01", "2023-04-30");
        // This May draft is not deleted and is the one accrual left afterwards.
        draft(org, BaseTaxCategory.YHS, "2023-05-01", "2023-05-31");
        detail(org, "2023-04-01", "2023-04-30");
        detail(org, "2023-04-01", "2023-04-30");
        detail(org, "2023-05-01", "2023-05-31");
        detail(other, "2023-04-01", "2023-04-30");
        // This detail shares the April end but starts in February, so it is not the same period
        // and is kept.
        detail(org, "2023-02-01", "2023-04-30");

        OperationResult result = OperationServiceHelper.executeOperate("delete", "tcret_yhs_acccrual",
                new Object[]{april.getPkValue(), fcs.getPkValue()}, kd.bos.dataentity.OperateOption.create());

        assertTrue(result.isSuccess());
        assertEquals(1, MemStore.all("tcret_yhs_acccrual").size());
        assertEquals(3, MemStore.all("tcret_yhs_sjjt_detail").size());
        for (DynamicObject left : MemStore.all("tcret_yhs_sjjt_detail")) {
            Date start = left.getDate("skssqq");
            // Each remaining detail belongs to other or does not start on 2023-04-01. Other's
            // April detail stays even though other's property-tax draft was deleted.
            assertTrue(left.getLong("org") == other || !"2023-04-01".equals(DateUtils.format(start)));
        }
    }
}
