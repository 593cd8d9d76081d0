/*
 * Runs the accrual framework's request path (dto, validation, generation) for vehicle and vessel
 * tax. Each test starts with org O1, a monthly CCS share plan and two cars registered in January
 * 2023. One test checks the single draft that is saved and sent for April, the other that bad or
 * repeated requests throw and add nothing.
 */
package kd.taxc.tcret.business.accrual;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.business.accrual.AccrualTestData.date;
import static kd.taxc.tcret.business.accrual.AccrualTestData.generate;
import static kd.taxc.tcret.business.accrual.AccrualTestData.orgWithPlan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;

public class AccrualServiceHelperTest {

    private long org;

    @Before
    public void seed() {
        MemStore.clear();
        // SENT is static and outlives a test, so it is emptied together with the store.
        AccrualMQSender.SENT.clear();
        org = orgWithPlan("O1", BaseTaxCategory.CCS, "month");
        car("10", "120", "5", "0.5");
        car("1", "360", "1", null);
    }

    private void car(String item, String dwse, String zbzl, String ratio) {
        DynamicObject car = create("tdm_car_tax_fund_info", "org", org, "enable", "1", "withheld", "0",
                "vehicleregdate", date("2023-01-15"), "itemcollection", item, "dwse", new BigDecimal(dwse),
                "zbzl", new BigDecimal(zbzl));
        if (ratio != null) {
            DynamicObject relief = car.getDynamicObjectCollection("entryentity").addNew();
            relief.set("ratio", new BigDecimal(ratio));
            relief.set("start", date("2023-01-01"));
        }
        SaveServiceHelper.save(new DynamicObject[]{car});
    }

    @Test
    public void requestSavesComputedDraftAndSendsIt() {
        generate("ccs", org, "2023-05-10", "2023-04-01", "2023-04-30");

        List<DynamicObject> drafts = MemStore.all("tcret_ccs_accrual_draft");
        assertEquals(1, drafts.size());
        DynamicObject draft = drafts.get(0);
        assertEquals("ccs", draft.getString("drafttype"));
        assertEquals("A", draft.getString("billstatus"));
        assertEquals(org, draft.getLong("accountorg.id"));
        // 55.00 matches 360 / 12 = 30 for the item 1 car plus 120 x 5 / 12 = 50, halved by the 0.5
        // ratio to 25, for the item 10 car.
        assertEquals(0, new BigDecimal("55.00").compareTo(draft.getBigDecimal("jtynsesum")));
        assertEquals(2, draft.getDynamicObjectCollection("entryentity").size());
        assertEquals(1, AccrualMQSender.SENT.size());
        // The one sent message carries the saved draft's billno.
        assertEquals(draft.getString("billno"), AccrualMQSender.SENT.get(0).getString("billno"));
    }

    @Test
    public void refusedRequestsSaveNothing() {
        long bare = kd.taxc.tcret.TestData.save("bos_org", "number", "O2").getLong("id");
        // This first request succeeds and creates the April draft that the duplicate case below
        // runs into.
        generate("ccs", org, "2023-05-10", "2023-04-01", "2023-04-30");
        refused("orgId", "ccs", null, "2023-05-10", "2023-04-01", "2023-04-30");
        refused("accrualDate", "ccs", org, null, "2023-04-01", "2023-04-30");
        refused("tdzzs", "tdzzs", org, "2023-05-10", "2023-04-01", "2023-04-30");
        // bare is an org saved with no share plan.
        refused("\u65e0\u53ef\u7528\u8ba1\u63d0\u65b9\u6848", "ccs", bare, "2023-05-10", "2023-04-01", "2023-04-30");
        // Same org and accrual date as the request that succeeded, but the period is March.
        refused("\u8ba1\u63d0\u5468\u671f\u4e0e\u8ba1\u63d0\u5c5e\u671f\u4e0d\u7b26", "ccs", org, "2023-05-10", "2023-03-01", "2023-03-31");
        // The April request is repeated after it has already produced a draft.
        refused("\u8ba1\u63d0\u5e95\u7a3f\u6570\u636e\u5df2\u5b58\u5728", "ccs", org, "2023-05-10", "2023-04-01", "2023-04-30");
        // noCars has a plan like O1's but no car records.
        long noCars = orgWithPlan("O3", BaseTaxCategory.CCS, "month");
        refused("\u8ba1\u63d0\u660e\u7ec6\u4e3a\u7a7a", "ccs", noCars, "2023-05-10", "2023-04-01", "2023-04-30");
        // Only the first request's draft and message remain, so no refused request saved or sent
        // anything.
        assertEquals(1, MemStore.all("tcret_ccs_accrual_draft").size());
        assertEquals(1, AccrualMQSender.SENT.size());
    }

    /**
     * Passes only when generate throws a KDBizException whose message contains the fragment. The
     * AssertionError from fail is not a KDBizException, so it escapes the catch, and any other
     * exception fails the test too.
     */
    private static void refused(String message, String category, Long org, String accrualDate, String q, String z) {
        try {
            generate(category, org, accrualDate, q, z);
            fail("not refused: " + message);
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
