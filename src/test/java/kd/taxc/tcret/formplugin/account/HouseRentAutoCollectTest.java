/*
 * Tests the rent auto-collection form (tcret_house_autocollect) and the service
 * HouseRentServiceHelper.gatherHouseRent. seed saves four rental records of one tax org and rent
 * rules that read the amount field of tdm_rent_income, filtered by contract. It also saves income
 * rows of that org, of its related account org and of an unrelated org, then opens the form for
 * the org. Setting the start and end dates fills the form's list with one row per rental record
 * and its status. Saving adds a rent entry to each record that succeeded and writes account rows
 * to tcret_zjcj_accdet.
 */
package kd.taxc.tcret.formplugin.account;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.formplugin.rule.RentRuleConfigsPluginTest.taxOrg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.taxsource.HouseRentServiceHelper;

/** Rent auto collection: the rental records of an org with their status, then the rent collected by rule. */
public class HouseRentAutoCollectTest {

    /**
     * The tax org and the rental records the tests check; h3 stays local because only its seeded
     * rent entry matters.
     */
    private long org;
    private long h1;
    private long h2;
    private long h4;
    /**
     * The form opened for the org at the end of seed.
     */
    private FormView view;

    private static Date d(String s) {
        return DateUtils.stringToDate(s);
    }

    /**
     * Saves an enabled rental record of the org with contract number "LC" plus the given number
     * and a season rent limit.
     */
    private long rental(String number) {
        return save("tdm_house_rental_info", "org", org, "enable", "1", "number", number, "leasecontractno", "LC" + number,
                "fcsbyhirelimit", "season").getLong("id");
    }

    /**
     * Saves an enabled rule for one rental record with a single setting: take amountField from
     * table with direction "1", only from rows whose contract equals the given contract.
     */
    private void rule(long rental, String contract, DynamicObject table, DynamicObject amountField) {
        DynamicObject rule = create("tcret_rule_fcczzj", "org", org, "leasecontractno", rental, "enable", "1", "name", contract);
        DynamicObject setting = rule.getDynamicObjectCollection("entryentity").addNew();
        setting.set("table", table);
        setting.set("amountfield", amountField);
        setting.set("datadirection", "1");
        setting.set("conditionjson", "{\"filterRow\":[{\"fieldName\":\"contract\",\"compareType\":\"=\",\"value\":\"" + contract + "\"}]}");
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    private void income(long orgId, String date, String contract, String amount) {
        save("tdm_rent_income", "org", orgId, "bizdate", d(date), "contract", contract, "amount", new BigDecimal(amount));
    }

    @Before
    public void seed() {
        MemStore.clear();
        org = taxOrg("O1", "C");
        long accountOrg = save("bos_org", "number", "A1").getLong("id");
        long other = save("bos_org", "number", "A2").getLong("id");
        // Links the account org A1 to the tax org; A2 stays unrelated, so its income must not
        // count.
        save("bdtaxr_org_relation", "taxorg", org, "accountorg", accountOrg);
        h1 = rental("1");
        h2 = rental("2");
        // h3 already carries a rent entry from 2024-01-01 to 2024-03-31.
        DynamicObject h3 = BusinessDataServiceHelper.loadSingle(rental("3"), "tdm_house_rental_info");
        DynamicObject done = h3.getDynamicObjectCollection("rententryentity").addNew();
        done.set("startdate", d("2024-01-01"));
        done.set("enddate", d("2024-03-31"));
        SaveServiceHelper.save(new DynamicObject[]{h3});
        h4 = rental("4");
        // Describes tdm_rent_income as a data source, with the org field marked as its org column
        // and bizdate as its date column.
        DynamicObject table = create("tctb_custom_datasource", "name", "tdm_rent_income");
        table.getDynamicObjectCollection("entryentity").addNew().set("fieldname", "org");
        table.getDynamicObjectCollection("entryentity").get(0).set("orgstate", "true");
        table.getDynamicObjectCollection("entryentity").addNew().set("fieldname", "bizdate");
        table.getDynamicObjectCollection("entryentity").get(1).set("datastate", "true");
        SaveServiceHelper.save(new DynamicObject[]{table});
        DynamicObject amountField = save("tctb_datasource_field", "fieldname", "amount", "fieldsubname", "tdm_rent_income");
        // Only h1 and h4 get rules; h2 has none.
        rule(h1, "C1", table, amountField);
        rule(h4, "C4", table, amountField);
        // C1 has 600 in February under the tax org, 300 in May under the account org, 999 in July
        // after the range and 777 under the unrelated org; C4 has 1200 in March.
        income(org, "2024-02-10", "C1", "600");
        income(accountOrg, "2024-05-10", "C1", "300");
        income(org, "2024-07-05", "C1", "999");
        income(other, "2024-02-01", "C1", "777");
        income(org, "2024-03-01", "C4", "1200");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_house_autocollect");
        p.setCustomParam("orgid", String.valueOf(org));
        view = FormHost.open(p);
    }

    private static List<String> column(DynamicObjectCollection rows, String field) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            out.add(row.getString(field));
        }
        return out;
    }

    private static DynamicObject lastRent(long rental) {
        DynamicObjectCollection rents = BusinessDataServiceHelper.loadSingle(rental, "tdm_house_rental_info")
                .getDynamicObjectCollection("rententryentity");
        return rents.isEmpty() ? null : rents.get(rents.size() - 1);
    }

    @Test
    public void collectingAddsARentEntryToEachRecordDue() {
        view.getModel().setValue("startdate", d("2024-01-15"));
        view.getModel().setValue("enddate", d("2024-06-10"));
        DynamicObjectCollection list = view.getModel().getEntryEntity("entryentity");
        // One list row per rental record, in order h1 to h4: h2, which has no rules, fails with
        // reason "1"; h3, with its first-quarter rent entry, fails with reason "2"; the others
        // succeed with "0".
        assertEquals(Arrays.asList("success", "fail", "fail", "success"), column(list, "iscreateaccount"));
        assertEquals(Arrays.asList("0", "1", "2", "0"), column(list, "failurereason"));

        view.invokeOperation("save");

        // A successful save closes the form.
        assertTrue(view.isClosed());
        DynamicObject rent = lastRent(h1);
        // The range 2024-01-15 to 2024-06-10 is widened to whole seasons, 2024-01-01 to
        // 2024-06-30, which is six months; the income is 600 + 300 = 900, leaving out the July row
        // and the unrelated org.
        assertEquals(d("2024-01-01"), rent.getDate("startdate"));
        assertEquals(d("2024-06-30"), rent.getDate("enddate"));
        assertEquals(0, new BigDecimal("900").compareTo(rent.getBigDecimal("rentincome")));
        assertEquals(6, rent.getInt("rentmonth"));
        DynamicObjectCollection split = rent.getDynamicObjectCollection("subentryentity");
        // The 900 is split across the two seasons, 450 each.
        assertEquals(Arrays.asList(DateUtils.getChinesePeriod("season", d("2024-01-01")),
                DateUtils.getChinesePeriod("season", d("2024-04-01"))), column(split, "skperiod"));
        assertEquals(0, new BigDecimal("450").compareTo(split.get(0).getBigDecimal("rental")));
        assertEquals(0, new BigDecimal("450").compareTo(split.get(1).getBigDecimal("rental")));
        assertEquals(0, new BigDecimal("1200").compareTo(lastRent(h4).getBigDecimal("rentincome")));
        // h2 failed, so it has no rent entry and lastRent returns null.
        assertEquals(null, lastRent(h2));
        List<DynamicObject> accounts = MemStore.all("tcret_zjcj_accdet");
        // One account row per collected record; the first, for h1, carries the record id as
        // serialno, the id of the new rent entry and the amount 900.
        assertEquals(2, accounts.size());
        assertEquals(String.valueOf(h1), accounts.get(0).getString("serialno"));
        assertEquals(rent.getString("id"), accounts.get(0).getString("rentid"));
        assertEquals(0, new BigDecimal("900").compareTo(accounts.get(0).getBigDecimal("amount")));
    }

    @Test
    public void aRecordSharedOnlyDisabledRulesHasNoRules() {
        // A disabled rule that a sharing scheme links to h2 and the org; h2 is still reported with
        // reason "1".
        long off = save("tcret_rule_fcczzj", "org", org, "enable", "0", "name", "off").getLong("id");
        DynamicObject scheme = create("tcret_edit_sharingscheme", "org", org);
        DynamicObject plan = scheme.getDynamicObjectCollection("planentity").addNew();
        plan.getDynamicObjectCollection("orgentity").addNew().set("orgid", org);
        plan.getDynamicObjectCollection("leaseentity").addNew().set("leaseid", h2);
        plan.getDynamicObjectCollection("ruleentity").addNew().set("ruleid", off);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        view.getModel().setValue("startdate", d("2024-01-15"));
        view.getModel().setValue("enddate", d("2024-06-10"));
        assertEquals("1", view.getModel().getEntryEntity("entryentity").get(1).getString("failurereason"));
    }

    @Test
    public void gatheringByTheServiceTakesTheBookOrgsReceiptsToo() {
        // Called directly for the first half of 2024 with a null last argument, the service also
        // counts the account org's 300 and reaches 900.
        HouseRentServiceHelper.gatherHouseRent(String.valueOf(org), "2024-01-01", "2024-06-30", null);
        assertEquals(0, new BigDecimal("900").compareTo(lastRent(h1).getBigDecimal("rentincome")));
    }

    @Test
    public void endBeforeStartIsRefused() {
        view.getModel().setValue("startdate", d("2024-06-01"));
        view.getModel().setValue("enddate", d("2024-03-10"));
        // Setting an end date before the start shows one message and leaves the list empty.
        assertEquals(1, view.getMessages().size());
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());

        view.invokeOperation("save");

        // The save is refused: the form stays open, a second message is shown and no account row
        // is written.
        assertFalse(view.isClosed());
        assertEquals(2, view.getMessages().size());
        assertEquals(0, MemStore.all("tcret_zjcj_accdet").size());
    }
}
