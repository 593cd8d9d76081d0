/*
 * Opens the land VAT declaration query list over tcvat_nsrxx, seeded with four declarations that
 * differ by org, bill status and period start. When orgid and a period are passed as custom
 * parameters, the list narrows to audited rows of that org and period. Without them, every row is
 * listed. It also checks that the latwp list operation opens its declaration page and that ccxws
 * shows no new form.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The land VAT declaration query list: filter defaults and opening a declaration page. */
public class SyQueryListPluginTest {

    private long org;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        long other = save("bos_org", "number", "O2").getLong("id");
        // This is the only row with org O1, status C and a start of 2024-01-01. Each other row
        // differs in exactly one of those.
        save("tcvat_nsrxx", "org", org, "billstatus", "C", "skssqq", DateUtils.stringToDate("2024-01-01"), "billno", "IN");
        save("tcvat_nsrxx", "org", org, "billstatus", "A", "skssqq", DateUtils.stringToDate("2024-01-01"));
        save("tcvat_nsrxx", "org", org, "billstatus", "C", "skssqq", DateUtils.stringToDate("2024-04-01"));
        save("tcvat_nsrxx", "org", other, "billstatus", "C", "skssqq", DateUtils.stringToDate("2024-01-01"));
    }

    private static ListView open(Object orgid) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("tcret_tdzzs_sy_query");
        p.setBillFormId("tcvat_nsrxx");
        // With a null org, no custom parameters are set at all, so the list applies no default
        // filter.
        if (orgid != null) {
            p.setCustomParam("orgid", orgid);
            p.setCustomParam("skssqq", "2024-01-01");
            p.setCustomParam("skssqz", "2024-03-31");
        }
        return (ListView) FormHost.open(p);
    }

    @Test
    public void openedForOrgAndPeriodListsItsAuditedDeclarationsAndOpensDeclarationPage() {
        ListView list = open(org);
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals("IN", list.getBillList().getRows().get(0).getString("billno"));
        list.invokeOperation("latwp");
        assertEquals("tdm_tdzzs_wpxsswdj", list.getLastShownView().getFormShowParameter().getFormId());
        int shown = list.getShownForms().size();
        list.invokeOperation("ccxws");
        assertEquals(shown, list.getShownForms().size());
    }

    @Test
    public void openedWithoutOrgSetsNoDefaults() {
        // All four seeded rows come back, including the draft, the second-quarter row and the
        // other org's row.
        assertEquals(4, open(null).getBillList().getRows().size());
    }
}
