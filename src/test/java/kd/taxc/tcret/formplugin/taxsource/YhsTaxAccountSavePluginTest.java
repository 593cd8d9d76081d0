/*
 * Drives the tcret_yhs_tax_account add form through the in-memory host and checks what its
 * plug-ins default, refuse or save. Before each test the store is cleared and then seeded with an
 * org, a tax office, two tax items with tax-main cards, a category and a deduction code. Most
 * tests open the add view from the ledger list so that the org reaches the dialog. They then set
 * header and entry values on the model and assert the resulting values, the messages and the saved
 * ledger rows.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.YhsTestData.card;
import static kd.taxc.tcret.YhsTestData.d;
import static kd.taxc.tcret.YhsTestData.id;
import static kd.taxc.tcret.YhsTestData.item;
import static kd.taxc.tcret.YhsTestData.taxMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.tcret.TestData;

public class YhsTaxAccountSavePluginTest {

    /**
     * Entity id used both to open the list and to read the saved ledgers back from MemStore.
     */
    private static final String LEDGER = "tcret_yhs_tax_account";
    private long org;
    /**
     * Tax office tied to the org by taxMain; the add form is expected to default to it.
     */
    private long office;
    private long contract;
    private long other;

    @Before
    public void seed() {
        // Clearing the store first keeps counts such as "two ledgers" free of rows left by earlier
        // tests.
        MemStore.clear();
        org = id("bos_org", "number", "O1", "name", "Org 1");
        office = id("bastax_taxorgan", "number", "TO1");
        // Each item gets a card; only the contract item's card carries 0.7, which the first test
        // reads back as verifyrate, while the other item's ledger gets aqhz and the deduction code
        // seeded below.
        contract = item("01001", "0.0003");
        other = item("013", "5");
        DynamicObject main = taxMain(org, office);
        card(main, contract, "season", "aqsb", "0.7");
        card(main, other, "season", "aqsb", null);
        // The category is saved under the id BaseTaxCategory.YHS, and the deduction 09129907
        // points at it; the non-verified ledger is expected to carry that number.
        save("bd_taxcategory", "id", BaseTaxCategory.YHS, "number", "008");
        save("tpo_taxdeduction", "number", "09129907", "taxcategory", BaseTaxCategory.YHS);
    }

    /**
     * Opens the add view the way the ledger list's addnew operation does, with the org passed as
     * the orgid custom parameter, and returns the view the list showed last.
     */
    private FormView openFromList() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(LEDGER);
        param.setCustomParam("orgid", String.valueOf(org));
        ListView list = (ListView) FormHost.open(param);
        list.invokeOperation("addnew");
        return list.getLastShownView();
    }

    @Test
    public void twoRowsBecomeTwoLedgers() {
        FormView add = openFromList();
        IDataModel model = add.getModel();
        // The tax office is filled from the org's tax main before any value is set.
        assertEquals(office, ((DynamicObject) model.getValue("taxoffice")).getLong("id"));
        model.setValue("declaretype", "aqsb");
        model.setValue("skssqq", d("2024-01-01"));
        model.setValue("skssqz", d("2024-03-31"));
        // The form opens with one entry row, so one more row gives rows 0 and 1.
        model.createNewEntryRow("entryentity");
        model.setValue("taxitem", contract, 0);
        model.setValue("calctaxamount", new BigDecimal("1000"), 0);
        model.setValue("taxitem", other, 1);
        model.setValue("calctaxamount", new BigDecimal("3"), 1);
        // btnok saves each entry row as its own ledger, closes the view and returns TRUE to the
        // list.
        add.invokeOperation("btnok");

        List<DynamicObject> ledgers = MemStore.all(LEDGER);
        assertEquals(2, ledgers.size());
        for (DynamicObject ledger : ledgers) {
            assertEquals("A", ledger.getString("billstatus"));
            assertEquals("useradd", ledger.getString("datasource"));
            assertEquals("bdjn", ledger.getString("paytype"));
            assertEquals(d("2024-01-01"), ledger.getDate("skssqq"));
            assertNotNull(ledger.getString("billno"));
        }
        // Every ledger gets its own billno, so the two rows must not share one.
        assertTrue(!ledgers.get(0).getString("billno").equals(ledgers.get(1).getString("billno")));
        // Row 0 uses the contract item, whose card has rate 0.7, so it is saved as hdzs with
        // verifyrate 0.7; row 1's card has no rate, so it becomes aqhz with the deduction code.
        assertEquals("hdzs", ledgers.get(0).getString("taxation"));
        // compareTo ignores scale, so 0.70 and 0.7 count as equal here.
        assertEquals(0, new BigDecimal("0.7").compareTo(ledgers.get(0).getBigDecimal("verifyrate")));
        assertEquals("aqhz", ledgers.get(1).getString("taxation"));
        assertEquals("09129907", ledgers.get(1).getString("deductioncode.number"));
        assertTrue(add.isClosed());
        assertEquals(Boolean.TRUE, add.getReturnData());
    }

    @Test
    public void periodSnapsToWholeMonthsAndPerEventAmountMustBePositive() {
        FormView add = openFromList();
        IDataModel model = add.getModel();
        // A mid-month start snaps to the first day of its month, and a mid-month end snaps to the
        // last day of its month.
        model.setValue("skssqq", d("2024-04-15"));
        model.setValue("skssqz", d("2024-06-10"));
        assertEquals(d("2024-04-01"), model.getValue("skssqq"));
        assertEquals(d("2024-06-30"), model.getValue("skssqz"));
        // Under declare type acsb, which differs from the aqsb on the item's card, the contract
        // row's taxation becomes aqhz.
        model.setValue("declaretype", "acsb");
        model.setValue("taxitem", contract, 0);
        assertEquals("aqhz", model.getValue("taxation", 0));
        model.setValue("calctaxamount", new BigDecimal("-1"), 0);
        assertTrue(add.getMessages().toString(), add.getMessages().get(add.getMessages().size() - 1).contains("\u5927\u4e8e0"));
        // Clearing the amount to null adds exactly one more message, so an empty amount is refused
        // like a negative one.
        int shown = add.getMessages().size();
        model.setValue("calctaxamount", null, 0);
        assertEquals(shown + 1, add.getMessages().size());
    }

    @Test
    public void zeroDeclareOrgIsCleared() {
        // With zerodeclare on for the org, opening the add form directly with that org clears the
        // field and shows one message naming the org.
        save("bos_appparameter", "appid", "tcret", "org", org, "zerodeclare", true);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_yhs_tax_account_add");
        p.setCustomParam("org", org);
        FormView add = FormHost.open(p);
        assertNull(add.getModel().getValue("org"));
        assertEquals(1, add.getMessages().size());
        assertTrue(add.getMessages().get(0).contains("Org 1"));
    }

    @Test
    public void orgCannotBeClearedAndAnotherOrgReloadsTheForm() {
        long org2 = id("bos_org", "number", "O2");
        long office2 = id("bastax_taxorgan", "number", "TO2");
        // The second org gets its own office, so switching orgs has a distinct office to default
        // to.
        taxMain(org2, office2);
        FormView add = openFromList();
        IDataModel model = add.getModel();
        model.createNewEntryRow("entryentity");
        model.setValue("taxitem", contract, 0);
        // Setting the org to null is undone, and the original org stays.
        model.setValue("org", null);
        assertEquals(org, ((DynamicObject) model.getValue("org")).getLong("id"));
        // Choosing another org reloads the tax office and removes every entry row, including the
        // two that existed after the row added above.
        model.setValue("org", org2);
        assertEquals(org2, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertEquals(office2, ((DynamicObject) model.getValue("taxoffice")).getLong("id"));
        assertEquals(0, model.getEntryRowCount("entryentity"));
    }

    @Test
    public void newRowsTakeTheDimensionTypeOnlyWhileThePeriodHasADimensionPlan() {
        // An enabled plan with dimension provisioning on a business dimension mapped to the
        // bd_project form.
        DynamicObject plan = TestData.create("itp_proviston_plan", "enable", "1", "isdimprovision", true,
                "provisiondimension", "businessdimension");
        plan.getDynamicObjectCollection("businessdimension").addNew()
                .set("fbasedataid", TestData.create("bd_dimension", "mapobject", TestData.create("bos_formmeta", "id", "bd_project")));
        SaveServiceHelper.save(new DynamicObject[]{plan});
        // The share plan links that plan to the org and the YHS category for one quarter under the
        // China tax system.
        DynamicObject share = TestData.create("itp_proviston_shareplan", "taxsystem", AccrualConstant.TAXSYSTEM_CHINA,
                "effectivedate", d("2024-01-01"), "expirydate", d("2024-03-31"));
        share.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        DynamicObject rule = share.getDynamicObjectCollection("ruleentity").addNew();
        rule.set("taxcategory", BaseTaxCategory.YHS);
        rule.set("rule", plan.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{share});
        IDataModel model = openFromList().getModel();
        model.setValue("declaretype", "aqsb");
        model.setValue("skssqq", d("2024-01-01"));
        model.setValue("skssqz", d("2024-03-31"));
        // While the period lies inside the share plan's window, a new row takes bd_project as its
        // dimension type.
        assertEquals("bd_project", model.getValue("bizdimensiontype", model.createNewEntryRow("entryentity")));
        // After the period moves to the following quarter, outside the window, a new row has no
        // dimension type.
        model.setValue("skssqq", d("2024-04-01"));
        model.setValue("skssqz", d("2024-06-30"));
        assertNull(model.getValue("bizdimensiontype", model.createNewEntryRow("entryentity")));
    }
}
