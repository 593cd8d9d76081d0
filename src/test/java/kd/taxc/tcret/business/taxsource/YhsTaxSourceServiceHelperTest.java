/*
 * Exercises gathering tcret_yhs_tax_account ledger rows into tcret_yhs_tax_source_info sources and
 * querying the sources due for declaration. Each test saves ledger rows through ledger, runs
 * gatherTaxSource through gather, then inspects what MemStore holds. That covers source rows, link
 * rows in tcret_yhs_tax_account_fb, adjustment details and the collected messages. The fixture
 * supplies the org, tax office and the two tax items the tests use.
 */
package kd.taxc.tcret.business.taxsource;

import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.YhsTaxSourceFixture.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.taxc.tcret.YhsTaxSourceFixture;

public class YhsTaxSourceServiceHelperTest {
    private YhsTaxSourceFixture f;
    /**
     * Collects messages across every gather call of one test; as a set, a message repeated by a
     * rerun counts once, and JUnit's new instance per test starts it empty.
     */
    private final Set<String> messages = new HashSet<>();

    @Before
    public void seed() {
        f = new YhsTaxSourceFixture("month");
    }

    /**
     * Saves one ledger row with a fixed verifyrate of 0.8 and calctaxamount set to amount; q and z
     * are the period start and end as yyyy-MM-dd strings.
     */
    private void ledger(long item, String type, String q, String z, String amount, String taxation) {
        save("tcret_yhs_tax_account", "org", f.org, "taxitem", item, "skssqq", date(q), "skssqz", date(z),
                "declaretype", type, "taxation", taxation, "verifyrate", new BigDecimal("0.8"), "taxoffice", f.office,
                "paytype", "bdjn", "datasource", "system", "calctaxamount", new BigDecimal(amount), "vouchernum", 1);
    }

    private void gather(String q, String z, String limit) {
        // Shares messages with every run so a test can count what was reported; the empty list and
        // true are passed as they stand.
        YhsTaxSourceServiceHelper.gatherTaxSource(f.org, date(q), date(z), new ArrayList<>(), true, messages, limit);
    }

    private static List<DynamicObject> sources() {
        return MemStore.all("tcret_yhs_tax_source_info");
    }

    @Test
    public void aNegativeTotalIsGatheredAsZeroWithAnAdjustmentAndARerunReplacesIt() {
        ledger(f.item1, "aqsb", "2025-12-01", "2025-12-31", "300", "aqhz");
        // The 300 and −500 rows net to −200 for the same item and period.
        ledger(f.item1, "aqsb", "2025-12-01", "2025-12-31", "-500", "aqhz");
        gather("2025-12-01", "2025-12-31", "month");
        // The second identical run must replace rather than add: one source remains, its amount
        // floored at 0, and the last adjustment row carries 200, the size of the negative total.
        gather("2025-12-01", "2025-12-31", "month");
        assertEquals(1, sources().size());
        assertEquals(0, BigDecimal.ZERO.compareTo(sources().get(0).getBigDecimal("calctaxamount")));
        // Two link rows remain after the rerun, matching the two ledger rows rather than doubling.
        assertEquals(2, MemStore.all("tcret_yhs_tax_account_fb").size());
        List<DynamicObject> adjust = MemStore.all("tcret_sycj_adjust_detail");
        assertEquals(0, new BigDecimal("200").compareTo(adjust.get(adjust.size() - 1).getBigDecimal("adjustamount")));
        assertEquals(1, messages.size());
        assertTrue(messages.iterator().next().startsWith("Org One"));
    }

    @Test
    public void aGroupWhoseReturnIsSubmittedIsNotGatheredAgain() {
        ledger(f.item1, "aqsb", "2025-12-01", "2025-12-31", "300", "aqhz");
        gather("2025-12-01", "2025-12-31", "month");
        // A declaration header with billstatus B and a linked row for the same period mark this
        // group's return as submitted.
        long sbb = save("tctb_declare_main", "org", f.org, "type", "ccxws", "billstatus", "B").getLong("id");
        save("tcret_ccxws_zb_hb", "sbbid", sbb, "taxtype", "\u5370\u82b1\u7a0e", "sm", "Loan",
                "startdate", date("2025-12-01"), "enddate", date("2025-12-31"));
        ledger(f.item1, "aqsb", "2025-12-01", "2025-12-31", "200", "aqhz");
        // The later 200 ledger row in that period is left out, so the source keeps 300 and only
        // the first link row exists.
        gather("2025-12-01", "2025-12-31", "month");
        assertEquals(1, sources().size());
        assertEquals(0, new BigDecimal("300").compareTo(sources().get(0).getBigDecimal("calctaxamount")));
        assertEquals(1, MemStore.all("tcret_yhs_tax_account_fb").size());
    }

    @Test
    public void perTimeLedgersAreGatheredPerDayAndAssessedOnesOnTheirBasis() {
        ledger(f.item1, "acsb", "2025-12-05", "2025-12-05", "100", "aqhz");
        ledger(f.item1, "acsb", "2025-12-09", "2025-12-09", "200", "aqhz");
        ledger(f.item2, "aqsb", "2025-12-01", "2025-12-31", "1000", "hdzs");
        // The per-time rows are gathered with limit "count" over 2025-12-31 alone, yet both land,
        // each as its own one-day source.
        gather("2025-12-31", "2025-12-31", "count");
        gather("2025-12-01", "2025-12-31", "month");
        assertEquals(3, sources().size());
        for (DynamicObject s : sources()) {
            if ("acsb".equals(s.getString("declaretype"))) {
                assertEquals("single", s.getString("taxlimit"));
                assertEquals(s.getDate("skssqq"), s.getDate("skssqz"));
            } else {
                // The assessed basis is calctaxamount 1000 × verifyrate 0.8 = 800.
                assertEquals(0, new BigDecimal("800").compareTo(s.getBigDecimal("verifybasis")));
                assertEquals(0, new BigDecimal("0.40").compareTo(s.getBigDecimal("ynse")));
            }
        }
    }

    @Test
    public void theSourcesToDeclareLeavePerTimeOnesOutUnderZeroDeclare() {
        save("tcret_yhs_tax_source_info", "org", f.org, "declaretype", "acsb", "skssqq", date("2026-01-10"),
                "skssqz", date("2026-01-10"), "taxoffice", f.office);
        save("tcret_yhs_tax_source_info", "org", f.org, "declaretype", "acsb", "skssqq", date("2026-01-20"),
                "skssqz", date("2026-01-20"), "taxoffice", f.office);
        save("tcret_yhs_tax_source_info", "org", f.org, "declaretype", "aqsb", "skssqq", date("2025-12-01"),
                "skssqz", date("2025-12-31"), "taxoffice", f.office);
        // Of the three saved sources, two come back for 2026-01-15 before zero declare is switched
        // on and one after, the per-time sources being left out.
        assertEquals(2, YhsTaxSourceServiceHelper.queryYhsTaxSource(f.org, f.office, date("2026-01-15")).size());
        f.zeroDeclare(true);
        assertEquals(1, YhsTaxSourceServiceHelper.queryYhsTaxSource(f.org, f.office, date("2026-01-15")).size());
    }
}
