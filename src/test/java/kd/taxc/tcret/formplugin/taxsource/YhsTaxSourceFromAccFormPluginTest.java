/*
 * Tests the form that gathers stamp-tax ledgers of one org into tax sources. A fixture creates the
 * org, its office and two tax items. Each test saves December 2025 ledgers, opens the form with a
 * January 2026 collect date and drives its buttons. The tests cover four behaviours: grouping
 * ticked rows by tax item into tax sources with link rows, regenerating ledgers from a fetch rule
 * after a confirm, rows locked because an approved declaration covers them, and the regenerate
 * confirm appearing whichever row has focus.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.YhsTaxSourceFixture.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcret.TestData;
import kd.taxc.tcret.YhsTaxSourceFixture;
import kd.taxc.tcret.YhsTestData;

public class YhsTaxSourceFromAccFormPluginTest {
    /**
     * Rebuilt before every test with a monthly tax limit. It supplies org, office, item1 and
     * item2.
     */
    private YhsTaxSourceFixture f;

    @Before
    public void seed() {
        f = new YhsTaxSourceFixture("month");
        f.zeroDeclare(true); // the org passes the licence guard as a zero-declare org
    }

    /**
     * Saves one system ledger for December 2025 declared per time ("aqsb", "aqhz") with the given
     * item and amount. Calling it twice with one item yields one group of two ledgers.
     */
    private void ledger(long item, String amount) {
        TestData.save("tcret_yhs_tax_account", "org", f.org, "taxitem", item, "skssqq", date("2025-12-01"),
                "skssqz", date("2025-12-31"), "declaretype", "aqsb", "taxation", "aqhz", "taxoffice", f.office,
                "paytype", "bdjn", "datasource", "system", "calctaxamount", new BigDecimal(amount), "vouchernum", 1,
                "taxrate", "0.3\u2030", "createtime", date("2026-01-02"), "voucherdate", date("2025-12-20"));
    }

    /**
     * The org goes in as a string custom parameter. The collect date is set after opening, and
     * tests read the entry rows as they stand after this date is set.
     */
    private FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_yhs_sy_tzcj");
        p.setCustomParam("org", String.valueOf(f.org));
        FormView view = FormHost.open(p);
        view.getModel().setValue("collectdate", date("2026-01-15"));
        return view;
    }

    /**
     * Keys rows by tax item id, so a second row with the same item would replace the first.
     * Callers depend on there being one row per item.
     */
    private static Map<Long, DynamicObject> byItem(String entity) {
        Map<Long, DynamicObject> map = new HashMap<>();
        for (DynamicObject o : MemStore.all(entity)) {
            map.put(o.getLong("taxitem.id"), o);
        }
        return map;
    }

    @Test
    public void tickedLedgerGroupsBecomeTaxSources() {
        ledger(f.item1, "1000");
        ledger(f.item1, "500");
        // Three ledgers over two items give two entry rows: item1 holds 1000 + 500 and item2 holds
        // 200.
        ledger(f.item2, "200");
        FormView view = open();
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // Every fresh row reports gather result "1" before anything is ticked.
            assertEquals("1", rows.get(i).getString("getresult"));
            view.getModel().setValue("getconfirm", true, i);
        }
        ((Button) view.getControl("btnok")).click();

        Map<Long, DynamicObject> sources = byItem("tcret_yhs_tax_source_info");
        assertEquals(2, sources.size());
        DynamicObject one = sources.get(f.item1);
        // Item1's source sums its two ledgers to 1500. Its tax 0.45 is 1500 × 0.0003, and item2's
        // 0.10 is 200 × 0.0005.
        assertEquals(0, new BigDecimal("1500").compareTo(one.getBigDecimal("calctaxamount")));
        assertEquals(0, new BigDecimal("0.45").compareTo(one.getBigDecimal("ynse")));
        assertEquals("fromacc", one.getString("datasource"));
        assertEquals("month", one.getString("taxlimit"));
        assertEquals(0, new BigDecimal("0.10").compareTo(sources.get(f.item2).getBigDecimal("ynse")));
        // One link row per ledger, so three in all. Two of them carry item1's gather number as
        // their tax source number.
        List<DynamicObject> links = MemStore.all("tcret_yhs_tax_account_fb");
        assertEquals(3, links.size());
        assertEquals(2, links.stream().filter(l -> one.getString("gathernumber").equals(l.getString("taxsourceno"))).count());
        assertTrue(view.isClosed());
        // The OK flag comes back as the string "true", not as a Boolean.
        assertEquals("true", ((Map<?, ?>) view.getReturnData()).get("okflag"));
    }

    @Test
    public void regeneratingTheLedgersRerunsTheLedgerEngine() {
        // a contract book and the org's fetch rule for item 01001
        DynamicObject source = YhsTestData.contractSource();
        // The third field of the contract data source (index 2) is the amount the rule sums.
        DynamicObject amount = source.getDynamicObjectCollection("entryentity").get(2);
        DynamicObject rule = TestData.create("tcsd_rule_yshtpz", "org", f.org, "ruletype", "private", "rulepurpose", "nssb",
                "enable", "1", "taxitem", f.item1, "taxation", "aqhz", "number", "R1", "name", "contracts");
        DynamicObject setting = rule.getDynamicObjectCollection("entryentity").addNew();
        setting.set("table", source.getPkValue());
        setting.set("amountfield", amount);
        setting.set("datadirection", "1");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // Only the two December books count, so the regenerated ledger holds 700 + 300 = 1000. The
        // November 999 falls outside the period.
        String[][] books = {{"2025-12-05", "700"}, {"2025-12-20", "300"}, {"2025-11-10", "999"}};
        for (String[] b : books) {
            TestData.save("tdm_contract", "org", f.org, "bizdate", date(b[0]), "amount", new BigDecimal(b[1]));
        }
        ledger(f.item1, "5");
        FormView view = open();
        ((Button) view.getControl("newaccount")).click();
        // Regenerating asks once before replacing; the ledger from ledger(f.item1, "5") is gone
        // after Yes, leaving a single system ledger.
        assertEquals(1, view.getConfirms().size());
        view.answerConfirm(MessageBoxResult.Yes);

        List<DynamicObject> ledgers = MemStore.all("tcret_yhs_tax_account");
        assertEquals(1, ledgers.size());
        assertEquals("system", ledgers.get(0).getString("datasource"));
        assertEquals(0, new BigDecimal("1000").compareTo(ledgers.get(0).getBigDecimal("calctaxamount")));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void declaredGroupsAreLockedAndGatheredOnesMarked() {
        ledger(f.item1, "1000");
        ledger(f.item2, "200");
        // An approved ("C") declaration bill with one stamp-tax detail row covering December 2025.
        // The test expects it to lock item1's group.
        long sbb = TestData.save("tctb_declare_main", "org", f.org, "type", "ccxws", "billstatus", "C").getLong("id");
        TestData.save("tcret_ccxws_zb_hb", "sbbid", sbb, "taxtype", "\u5370\u82b1\u7a0e", "sm", "Loan",
                "startdate", date("2025-12-01"), "enddate", date("2025-12-31"));
        FormView view = open();
        for (int i = 0; i < 2; i++) {
            if (view.isEnable("getconfirm", i)) { // the user can tick only the open rows
                view.getModel().setValue("getconfirm", true, i);
            }
        }
        ((Button) view.getControl("btnok")).click();
        // Only item2's group could be ticked, so it is the only one that becomes a tax source.
        assertEquals(1, MemStore.all("tcret_yhs_tax_source_info").size());
        assertEquals(f.item2, MemStore.all("tcret_yhs_tax_source_info").get(0).getLong("taxitem.id"));

        view = open();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            boolean declared = row.getLong("taxitem.id") == f.item1;
            // On reopening, the declared item1 group shows result "2" with bill status "C". Item2,
            // now gathered but not declared, shows "3" with "NO".
            assertEquals(declared ? "2" : "3", row.getString("getresult"));
            assertEquals(declared ? "C" : "NO", row.getString("sbbbillstatus"));
        }
    }

    @Test
    public void regeneratingAsksAboutPeriodLedgersWhateverRowHasTheFocus() {
        ledger(f.item1, "5");
        // A second, user-added ledger of another item with declare type "acsb" and a one-day
        // period, so the two rows differ in declare type.
        TestData.save("tcret_yhs_tax_account", "org", f.org, "taxitem", f.item2, "skssqq", date("2025-12-10"),
                "skssqz", date("2025-12-10"), "declaretype", "acsb", "taxation", "aqhz", "taxoffice", f.office,
                "paytype", "bdjn", "datasource", "useradd", "calctaxamount", new BigDecimal("9"));
        FormView view = open();
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);
        // The header declare type follows the focused row, which is now the "acsb" one.
        assertEquals("acsb", view.getModel().getValue("declaretype"));
        ((Button) view.getControl("newaccount")).click();
        // The confirm still appears even though the focused row is not the system "aqsb" ledger.
        assertEquals(1, view.getConfirms().size());
    }
}
