/*
 * Tests the automatic gathering of stamp-tax ledgers launched by the "autoget" operation of the
 * ledger list. Seeding builds two orgs with their tax main cards: O1 monthly, and O2 quarterly
 * with its contract item under an "hdzs" rule. It also adds contract books read through fetch
 * rules, and a prepayment for each org, wired through app parameters, item mappings, declaration
 * bills and project accounts. Each test opens the confirm form, sets the date and orgs, and clicks
 * OK. It answers the missing-rule dialog with "directaccess", then checks the ledgers and detail
 * rows created. The tests cover reruns, zero-declare refusal, per-accounting-org provisioning,
 * other rule entities and mid-month effective dates.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.YhsTestData.card;
import static kd.taxc.tcret.YhsTestData.contractSource;
import static kd.taxc.tcret.YhsTestData.d;
import static kd.taxc.tcret.YhsTestData.id;
import static kd.taxc.tcret.YhsTestData.item;
import static kd.taxc.tcret.YhsTestData.taxMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

public class YhsTaxSourceGatherFormPluginTest {

    /**
     * Tax-type text written on each project-account entry in prepay, marking that prepayment line
     * as this tax.
     */
    private static final String STAMP = "\u5370\u82b1\u7a0e";
    private long o1;
    private long o2;
    /**
     * to1 and to2 are the offices on the orgs' tax mains. to3 and to4 sit on the prepayment
     * project accounts, and the first test expects them on the prepayment rows.
     */
    private long to1;
    private long to2;
    private long to3;
    private long to4;
    private long contract;
    private long lease;
    private long building;

    @Before
    public void seed() {
        // Empties the store so the save order below is the same in every test; later tests pick
        // rows by position.
        MemStore.clear();
        o1 = id("bos_org", "number", "O1", "name", "Org 1");
        o2 = id("bos_org", "number", "O2", "name", "Org 2");
        to1 = id("bastax_taxorgan", "number", "TO1");
        to2 = id("bastax_taxorgan", "number", "TO2");
        to3 = id("bastax_taxorgan", "number", "TO3");
        to4 = id("bastax_taxorgan", "number", "TO4");
        contract = item("01001", "0.0003");
        lease = item("01008", "0.001");
        building = item("01005", "0.0003");
        DynamicObject main1 = taxMain(o1, to1);
        // O1's two cards are monthly, with no verify rate.
        card(main1, contract, "month", "aqsb", null);
        card(main1, lease, "month", "aqsb", null);
        DynamicObject main2 = taxMain(o2, to2);
        // O2's cards are quarterly, and its contract card carries 0.7.
        card(main2, contract, "season", "aqsb", "0.7");
        card(main2, building, "season", "aqsb", null);
        // the books: contracts of both orgs, fetched through a data source with org and date fields
        DynamicObject source = contractSource();
        DynamicObject amount = source.getDynamicObjectCollection("entryentity").get(2);
        rule("tcsd_rule_yshtpz", o1, contract, "aqhz", source, amount, null);
        // O2's contract rule uses "hdzs", which the first test expects on O2's contract ledger.
        rule("tcsd_rule_yshtpz", o2, contract, "hdzs", source, amount, null);
        // With the date 2024-04-10 chosen later, O1 gathers March: 1000 + 500 = 1500, without the
        // February 999. O2 gathers the first quarter: 2000 + 300 = 2300, without the April 7.
        Object[][] books = {{o1, "2024-03-05", "1000"}, {o1, "2024-03-20", "500"}, {o1, "2024-02-10", "999"},
            {o2, "2024-02-15", "2000"}, {o2, "2024-03-15", "300"}, {o2, "2024-04-02", "7"}};
        for (Object[] b : books) {
            save("tdm_contract", "org", b[0], "bizdate", d((String) b[1]), "amount", new BigDecimal((String) b[2]));
        }
        // prepayment: O1 leases (monthly declaration of March), O2 builds (declared for February)
        prepay(o1, "hire", lease, "zl", "2024-03-01", "2024-03-31", "czbdc", to3, "3", "8000");
        // The row key picks the prepayment row, and the sale amount becomes the prepayment
        // ledger's amount: 8000 for O1's lease and 5000 for O2's building.
        prepay(o2, "construction", building, "jzaz", "2024-02-01", "2024-02-29", "jzfw", to4, "1", "5000");
    }

    /**
     * Saves one enabled, private rule for declaration ("nssb") in the given rule entity. It has
     * one setting row reading the given amount field from the source in direction "1". The sub
     * item is set only when one is passed.
     */
    private static void rule(String entity, long org, long item, String taxation, DynamicObject source, DynamicObject amount, Long sub) {
        DynamicObject rule = create(entity, "org", org, "ruletype", "private", "rulepurpose", "nssb", "enable", "1",
                "taxitem", item, "taxation", taxation, "number", "R" + org, "name", "contracts");
        if (sub != null) {
            rule.set("subtaxitem", sub);
        }
        DynamicObject setting = rule.getDynamicObjectCollection("entryentity").addNew();
        setting.set("table", source.getPkValue());
        setting.set("amountfield", amount);
        setting.set("datadirection", "1");
        // Saved after the setting row is added, so the entry is stored together with the rule.
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    /**
     * Links the prepayment chain together. The app parameter turns prepayment and one business
     * switch on for the org, and the mapping ties the tax item to a prepayment item for that org.
     * The declaration bill and the project account share the serial number, while the bill and the
     * prepayment row share the sbbid.
     */
    private void prepay(long org, String switchKey, long item, String precollect, String q, String z, String type, long office,
            String rowkey, String sale) {
        // Each call adds one app parameter row. The seed calls O1 first, so the row at index 1 is
        // O2's, which the zero-declare test relies on.
        save("bos_appparameter", "appid", "tcret", "org", org, "prepay", true, switchKey, true);
        DynamicObject mapping = create("tcret_taxitem_mapping", "enable", "1");
        mapping.getDynamicObjectCollection("entryentity").addNew().set("taxitem", item);
        mapping.getDynamicObjectCollection("entryentity").get(0).set("precollectitem", precollect);
        mapping.getDynamicObjectCollection("orgentryentity").addNew().set("orgid", org);
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        String serial = "D" + org;
        // Status "C" with the period given. The first test expects a February bill for O2 to land
        // in a ledger starting 2024-01-01, the quarter of O2's building card.
        save("tcvat_prepay_declare_bill", "org", org, "billstatus", "C", "skssqq", d(q), "skssqz", d(z), "sbbid", "SB" + org,
                "declareserialno", serial, "modifytime", d(q));
        DynamicObject account = create("tcvat_project_account", "orgid", org, "declareserialno", serial, "prepaytype", type, "taxoffice", office);
        account.getDynamicObjectCollection("entryentity").addNew().set("taxtype", STAMP);
        account.getDynamicObjectCollection("entryentity").get(0).set("prepayrate", "0.05%");
        SaveServiceHelper.save(new DynamicObject[]{account});
        save("tcvat_prepay", "sbbid", "SB" + org, "ewblxh", rowkey, "sale", new BigDecimal(sale));
    }

    /**
     * Opens the list for O1, runs "autoget" and takes the confirm form it shows. The gather date
     * is set to 2024-04-10 with both orgs selected, and the form is returned for the test to
     * adjust before confirming.
     */
    private FormView openFromList() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("tcret_yhs_tax_account");
        param.setCustomParam("orgid", String.valueOf(o1));
        ListView list = (ListView) FormHost.open(param);
        list.invokeOperation("autoget");
        FormView gather = list.getLastShownView();
        assertEquals("tcret_yhssycj_comfirm", gather.getFormShowParameter().getFormId());
        gather.getModel().setValue("date", d("2024-04-10"));
        // The org field is multi-select, so ids are passed as an array.
        gather.getModel().setValue("org", new Long[]{o1, o2});
        return gather;
    }

    /**
     * Clicking OK opens the rule-check dialog. Returning the "directaccess" flag before closing
     * lets the gather go on with the ledgers it can build.
     */
    private static void confirmWithoutMissingRules(FormView gather) {
        ((Control) gather.getControl("btnok")).click();
        FormView noRule = gather.getLastShownView();
        assertEquals("tcret_yhs_tz_check_rule", noRule.getFormShowParameter().getFormId());
        noRule.returnDataToParent(new HashMap<>(Collections.singletonMap("flag", "directaccess")));
        noRule.close();
    }

    /**
     * Asserts that exactly one ledger matches data source, org and item. The failure message names
     * all three so a duplicate or a missing ledger is easy to spot.
     */
    private static DynamicObject ledger(String datasource, long org, long item) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject l : MemStore.all("tcret_yhs_tax_account")) {
            if (datasource.equals(l.getString("datasource")) && l.getLong("org.id") == org && l.getLong("taxitem.id") == item) {
                found.add(l);
            }
        }
        assertEquals(datasource + " " + org + " " + item, 1, found.size());
        return found.get(0);
    }

    @Test
    public void generatesLedgersOfTwoOrgsFromTheBooksAndThePrepayments() {
        FormView gather = openFromList();
        DynamicObjectCollection rows = gather.getModel().getEntryEntity("entryentity");
        // Six rows: each org's two cards paid as "bdjn", plus one "ydjn" row for each org's
        // prepayment item.
        assertEquals(6, rows.size());
        Map<String, Long> offices = new HashMap<>();
        for (DynamicObject row : rows) {
            // Key is org number + item number + pay type, for example "O101001bdjn" for O1's
            // contract item.
            offices.put(row.getString("taxorg.number") + row.getString("taxitem.number") + row.getString("paytype"), row.getLong("taxoffice.id"));
        }
        assertEquals(Long.valueOf(to1), offices.get("O101001bdjn"));
        assertEquals(Long.valueOf(to2), offices.get("O201001bdjn"));
        assertEquals(Long.valueOf(to3), offices.get("O101008ydjn"));
        // Card rows take the tax main's office, and prepayment rows take the project account's
        // office.
        assertEquals(Long.valueOf(to4), offices.get("O201005ydjn"));

        confirmWithoutMissingRules(gather);
        assertTrue(gather.isClosed());
        DynamicObject march = ledger("system", o1, contract);
        assertEquals(0, new BigDecimal("1500").compareTo(march.getBigDecimal("calctaxamount")));
        // O1 is monthly, so the April date gives the March ledger.
        assertEquals(d("2024-03-01"), march.getDate("skssqq"));
        assertEquals(to1, march.getLong("taxoffice.id"));
        DynamicObject season = ledger("system", o2, contract);
        assertEquals(0, new BigDecimal("2300").compareTo(season.getBigDecimal("calctaxamount")));
        assertEquals("hdzs", season.getString("taxation"));
        // O2 is quarterly, so its ledger starts on 2024-01-01 and sums the first-quarter books to
        // 2300.
        assertEquals(d("2024-01-01"), season.getDate("skssqq"));
        assertEquals(2, MemStore.all("tcret_ysh_tax_source_de").size());
        DynamicObject leasing = ledger("prepay", o1, lease);
        assertEquals(0, new BigDecimal("8000").compareTo(leasing.getBigDecimal("calctaxamount")));
        DynamicObject construction = ledger("prepay", o2, building);
        assertEquals(0, new BigDecimal("5000").compareTo(construction.getBigDecimal("calctaxamount")));
        assertEquals(d("2024-01-01"), construction.getDate("skssqq"));
        // Two prepayment detail rows, matching the two seeded prepayments.
        assertEquals(2, MemStore.all("tcret_yhs_prepay_deta").size());
    }

    @Test
    public void rerunReplacesOnlyTheTickedLedgers() {
        // First run, so that every row already has a ledger when the form is reopened.
        confirmWithoutMissingRules(openFromList());
        // The first O1 book in save order, 1000 on 5 March, becomes 4000. A rerun for O1 should
        // therefore give 4000 + 500 = 4500.
        MemStore.all("tdm_contract").stream().filter(b -> b.getLong("org.id") == o1).findFirst().ifPresent(b -> {
            b.set("amount", new BigDecimal("4000"));
            SaveServiceHelper.save(new DynamicObject[]{b});
        });
        FormView again = openFromList();
        DynamicObjectCollection rows = again.getModel().getEntryEntity("entryentity");
        int first = -1;
        for (int i = 0; i < rows.size(); i++) {
            // Contract rows and prepayment ("ydjn") rows already have ledgers. They show "yes" and
            // start unticked, while the rest start ticked.
            boolean created = rows.get(i).getLong("taxitem.id") == contract || "ydjn".equals(rows.get(i).getString("paytype"));
            assertEquals(rows.get(i).getString("taxitem.number"), created ? "yes" : "no", rows.get(i).getString("iscreated"));
            assertEquals(!created, rows.get(i).getBoolean("getconfirm"));
            // Records the index of O1's contract row, which is the one ticked next.
            first = first < 0 && rows.get(i).getLong("taxorg.id") == o1 && rows.get(i).getLong("taxitem.id") == contract ? i : first;
        }
        again.getModel().setValue("getconfirm", true, first);
        for (DynamicObject row : rows) {
            boolean o2Contract = row.getLong("taxorg.id") == o2 && row.getLong("taxitem.id") == contract;
            // After that tick every O1 row is ticked, its prepayment row included, and O2's
            // building "bdjn" row stays ticked. O2's contract and prepayment rows stay unticked.
            assertEquals(!o2Contract && (row.getLong("taxorg.id") == o1 || "bdjn".equals(row.getString("paytype"))), row.getBoolean("getconfirm"));
        }
        confirmWithoutMissingRules(again);

        // Only the ticked O1 contract ledger is rebuilt with 4500. O2's stays at 2300, and the
        // detail and prepayment counts do not grow.
        assertEquals(0, new BigDecimal("4500").compareTo(ledger("system", o1, contract).getBigDecimal("calctaxamount")));
        assertEquals(0, new BigDecimal("2300").compareTo(ledger("system", o2, contract).getBigDecimal("calctaxamount")));
        assertEquals(2, MemStore.all("tcret_ysh_tax_source_de").size());
        ledger("prepay", o1, lease);
        assertEquals(2, MemStore.all("tcret_yhs_prepay_deta").size());
    }

    @Test
    public void zeroDeclareOrgIsRefusedAndTheFormerOrgKept() {
        // Index 1 is O2's app parameter row, the second one seed saved.
        DynamicObject param = MemStore.all("bos_appparameter").get(1);
        param.set("zerodeclare", true);
        SaveServiceHelper.save(new DynamicObject[]{param});
        FormView gather = openFromList();
        // Choosing only the zero-declare O2 is refused: the field keeps O1, and the latest message
        // names Org 2.
        gather.getModel().setValue("org", new Long[]{o2});
        DynamicObjectCollection orgs = (DynamicObjectCollection) gather.getModel().getValue("org");
        assertEquals(1, orgs.size());
        assertEquals(o1, orgs.get(0).getLong("fbasedataid_id"));
        assertTrue(gather.getMessages().toString(), gather.getMessages().get(gather.getMessages().size() - 1).contains("Org 2"));
    }

    @Test
    public void orgProvisionedByAccountingOrgGetsALedgerPerAccountingOrg() {
        long a1 = id("bos_org", "number", "A1");
        long a2 = id("bos_org", "number", "A2");
        // O2 is linked to two accounting orgs, each with one first-quarter book: 40 in January and
        // 60 in March.
        save("bdtaxr_org_relation", "taxorg", o2, "accountorg", a1);
        save("bdtaxr_org_relation", "taxorg", o2, "accountorg", a2);
        save("tdm_contract", "org", a1, "bizdate", d("2024-01-20"), "amount", new BigDecimal("40"));
        save("tdm_contract", "org", a2, "bizdate", d("2024-03-03"), "amount", new BigDecimal("60"));
        // A provisioning plan split by accounting org. Through the share plan it applies to O2 for
        // the stamp tax category.
        long plan = id("itp_proviston_plan", "enable", "1", "isdimprovision", true, "provisiondimension", "accountorg");
        DynamicObject sharePlan = create("itp_proviston_shareplan", "taxsystem", AccrualConstant.TAXSYSTEM_CHINA);
        sharePlan.getDynamicObjectCollection("orgentity").addNew().set("org", o2);
        sharePlan.getDynamicObjectCollection("ruleentity").addNew().set("rule", plan);
        sharePlan.getDynamicObjectCollection("ruleentity").get(0).set("taxcategory", BaseTaxCategory.YHS);
        SaveServiceHelper.save(new DynamicObject[]{sharePlan});

        confirmWithoutMissingRules(openFromList());

        Map<Long, BigDecimal> byAccountOrg = new HashMap<>();
        for (DynamicObject l : MemStore.all("tcret_yhs_tax_account")) {
            if ("system".equals(l.getString("datasource")) && l.getLong("org.id") == o2) {
                byAccountOrg.put(l.getLong("accountorg.id"), l.getBigDecimal("calctaxamount"));
            }
        }
        // O2 now has three system ledgers: one under its own id with 2300, and one each for A1
        // (40) and A2 (60). O1's 1500 is unaffected.
        assertEquals(3, byAccountOrg.size());
        assertEquals(0, new BigDecimal("2300").compareTo(byAccountOrg.get(o2)));
        assertEquals(0, new BigDecimal("40").compareTo(byAccountOrg.get(a1)));
        assertEquals(0, new BigDecimal("60").compareTo(byAccountOrg.get(a2)));
        assertEquals(0, new BigDecimal("1500").compareTo(ledger("system", o1, contract).getBigDecimal("calctaxamount")));
    }

    @Test
    public void capitalBookAndPropertyTransferRulesGiveTheirLedgers() {
        long o3 = id("bos_org", "number", "O3", "name", "Org 3");
        long book = item("03001", "0.00025");
        long transfer = item("02001", "0.0005");
        // Sub item passed only to the property-transfer rule, whose helper call sets it on the
        // rule.
        long sub = id("tpo_tcsd_bizdef_entry", "number", "0200101", "value", "0.0005");
        DynamicObject main = taxMain(o3, to1);
        card(main, contract, "month", "aqsb", null);
        // The capital book item is declared half-yearly, while the contract and transfer items
        // stay monthly.
        card(main, book, "halfyear", "aqsb", null);
        card(main, transfer, "month", "aqsb", null);
        DynamicObject source = contractSource();
        DynamicObject amount = source.getDynamicObjectCollection("entryentity").get(2);
        rule("tcsd_rule_yshtpz", o3, contract, "aqhz", source, amount, null);
        rule("tcsd_rule_zjzb", o3, book, "aqhz", source, amount, null);
        rule("tcsd_rule_cqzysj", o3, transfer, "aqhz", source, amount, sub);
        save("tdm_contract", "org", o3, "bizdate", d("2024-01-15"), "amount", new BigDecimal("500000"));
        // With the date 2024-07-10, monthly items gather June, giving 250000. The half-yearly book
        // gathers January to June, giving 500000 + 250000 = 750000.
        save("tdm_contract", "org", o3, "bizdate", d("2024-06-20"), "amount", new BigDecimal("250000"));
        FormView gather = openFromList();
        gather.getModel().setValue("date", d("2024-07-10"));
        // Only O3 is selected here, and OK is clicked without answering a rule-check dialog before
        // the ledgers are checked.
        gather.getModel().setValue("org", new Long[]{o3});
        ((Control) gather.getControl("btnok")).click();

        assertEquals(0, new BigDecimal("250000").compareTo(ledger("system", o3, contract).getBigDecimal("calctaxamount")));
        assertEquals(0, new BigDecimal("750000").compareTo(ledger("system", o3, book).getBigDecimal("calctaxamount")));
        assertEquals(0, new BigDecimal("250000").compareTo(ledger("system", o3, transfer).getBigDecimal("calctaxamount")));
    }

    @Test
    public void itemStartingMidMonthIsGathered() {
        // The first tax main saved is O1's, and its first stamp-tax entry is the contract card.
        DynamicObject main1 = MemStore.all("tctb_tax_main").get(0);
        // The card now takes effect on 10 March, after the 5 March book.
        main1.getDynamicObjectCollection("yhsentity").get(0).set("effectivedate", d("2024-03-10"));
        SaveServiceHelper.save(new DynamicObject[]{main1});
        confirmWithoutMissingRules(openFromList());
        // The March ledger still sums both March books to 1500, including the book dated before
        // the effective day.
        assertEquals(0, new BigDecimal("1500").compareTo(ledger("system", o1, contract).getBigDecimal("calctaxamount")));
    }
}
