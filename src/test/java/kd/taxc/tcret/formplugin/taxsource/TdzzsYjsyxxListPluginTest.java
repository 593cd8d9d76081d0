/*
 * Checks that the prepayment tax source list, opened with an org id and a tax period start and end
 * as custom parameters, shows just one of four seeded bills. Only that bill has the org, status
 * "C" and a start date inside the period.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The prepayment tax source list opened for an org and period. */
public class TdzzsYjsyxxListPluginTest {

    @Before
    public void seed() {
        // Empties the in-memory store so that rows saved by an earlier test cannot show up in this
        // list.
        MemStore.clear();
    }

    @Test
    public void openedForOrgAndPeriodListsItsAuditedTaxSources() {
        long org = save("bos_org", "number", "O1").getLong("id");
        long other = save("bos_org", "number", "O2").getLong("id");
        save("tcret_tdzzs_yjsyxx", "org", org, "billstatus", "C", "startdate", DateUtils.stringToDate("2024-02-01"), "billno", "IN");
        // Excluded by status "B". The next two rows are excluded by a December 2023 start date and
        // by the other org, so each filter is tested on its own.
        save("tcret_tdzzs_yjsyxx", "org", org, "billstatus", "B", "startdate", DateUtils.stringToDate("2024-02-01"));
        save("tcret_tdzzs_yjsyxx", "org", org, "billstatus", "C", "startdate", DateUtils.stringToDate("2023-12-31"));
        save("tcret_tdzzs_yjsyxx", "org", other, "billstatus", "C", "startdate", DateUtils.stringToDate("2024-02-01"));
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("tcret_tdzzs_yjsyxx");
        p.setCustomParam("orgid", org);
        p.setCustomParam("skssqq", "2024-01-01");
        p.setCustomParam("skssqz", "2024-03-31");
        ListView list = (ListView) FormHost.open(p);
        // Of the four bills, only the one numbered "IN" has the org, status "C" and a start date
        // inside 2024-01-01 to 2024-03-31.
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals("IN", list.getBillList().getRows().get(0).getString("billno"));
    }
}
