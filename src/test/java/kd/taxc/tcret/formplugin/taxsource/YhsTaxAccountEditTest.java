/*
 * Drives the stamp-tax ledger form in new and edit mode against an in-memory store. Each test is
 * seeded with one org, its tax office, three tax items, a tax main card for the contract item, the
 * stamp tax category and a deduction code under it. The tests check defaults taken from the org's
 * setup and what changing the tax item does to taxation, enabled state, deduction code and
 * amounts. They also check that an org flagged for zero declaration is removed from a new ledger
 * with a message.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.YhsTestData.card;
import static kd.taxc.tcret.YhsTestData.d;
import static kd.taxc.tcret.YhsTestData.id;
import static kd.taxc.tcret.YhsTestData.item;
import static kd.taxc.tcret.YhsTestData.taxMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

public class YhsTaxAccountEditTest {

    /**
     * Form id shared by the open helper and the ledger saved directly in the edit test.
     */
    private static final String LEDGER = "tcret_yhs_tax_account";
    private long org;
    private long office;
    private long contract;
    private long transfer;
    private long other;

    @Before
    public void seed() {
        // Clears the store before seeding so ids and row counts start fresh for each test.
        MemStore.clear();
        org = id("bos_org", "number", "O1", "name", "Org 1");
        // Makes the seeded org the current one, so a new ledger opens under it. The zero-declare
        // test relies on this org being filled in before it is cleared.
        RequestContext.get().setOrgId(org);
        office = id("bastax_taxorgan", "number", "TO1");
        contract = item("01001", "0.0003");
        transfer = item("02001", "0.0005");
        other = item("013", "5");
        DynamicObject main = taxMain(org, office);
        // Only the contract item gets a card: monthly, declared "aqsb", with 0.7. The edit test
        // expects that 0.7 as the verify rate once the contract item is chosen.
        card(main, contract, "month", "aqsb", "0.7");
        save("bd_taxcategory", "id", BaseTaxCategory.YHS, "number", "008");
        // A deduction code under the stamp tax category; the new-ledger test expects it to be
        // filled in when the item numbered "013" is chosen.
        save("tpo_taxdeduction", "number", "09129907", "taxcategory", BaseTaxCategory.YHS);
    }

    /**
     * The pk is null for ADDNEW and the saved ledger's pk for EDIT.
     */
    private FormView open(OperationStatus status, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(LEDGER);
        p.setStatus(status);
        p.setPkId(pk);
        return FormHost.open(p);
    }

    @Test
    public void newLedgerGetsDefaultsAndLocks() {
        FormView view = open(OperationStatus.ADDNEW, null);
        IDataModel model = view.getModel();
        // The office comes from the org's tax main, not from anything typed on the form.
        assertEquals(office, ((DynamicObject) model.getValue("taxoffice")).getLong("id"));
        assertEquals("bdjn", model.getValue("paytype"));
        model.setValue("taxitem", other);
        assertEquals("aqhz", model.getValue("taxation"));
        assertFalse(view.isEnable("taxation", -1));
        assertEquals("09129907", ((DynamicObject) model.getValue("deductioncode")).getString("number"));
        // A nonzero amount is set first so the reset to zero after the item change at the next
        // step can be seen.
        model.setValue("calctaxamount", new BigDecimal("9"));
        // Switching to the transfer item makes the sub item mandatory, unlocks taxation and clears
        // both the deduction code and the amount.
        model.setValue("taxitem", transfer);
        assertTrue(((BasedataEdit) view.getControl("subtaxitem")).isMustInput());
        assertTrue(view.isEnable("taxation", -1));
        assertNull(model.getValue("deductioncode"));
        // compareTo is used because BigDecimal.equals also compares scale, so 0 and 0.00 would
        // differ.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("calctaxamount")));
    }

    @Test
    public void editedLedgerLocksByDeclareTypeAndTakesCardValues() {
        // Saved with declare type "aqsb" plus a voucher number and an amount, so the test can see
        // both locks on open and the clearing after the item change.
        DynamicObject ledger = save(LEDGER, "org", org, "taxitem", other, "declaretype", "aqsb", "taxation", "aqhz",
                "voucherno", "V1", "calctaxamount", new BigDecimal("5"), "skssqq", d("2024-03-01"), "skssqz", d("2024-03-31"));
        FormView view = open(OperationStatus.EDIT, ledger.getPkValue());
        assertFalse(view.isEnable("taxation", -1));
        assertFalse(view.isEnable("verifyrate", -1));
        // The contract item's card carries 0.7. After the switch the test expects taxation "hdzs"
        // with that rate, and the voucher number and amount emptied.
        view.getModel().setValue("taxitem", contract);
        assertEquals("hdzs", view.getModel().getValue("taxation"));
        assertEquals(0, new BigDecimal("0.7").compareTo((BigDecimal) view.getModel().getValue("verifyrate")));
        assertNull(view.getModel().getValue("voucherno"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("calctaxamount")));
    }

    @Test
    public void zeroDeclareOrgIsCleared() {
        // An app parameter row marks the org as zero-declare. The new ledger then drops the org
        // and adds a message that names it.
        save("bos_appparameter", "appid", "tcret", "org", org, "zerodeclare", "1");
        FormView view = open(OperationStatus.ADDNEW, null);
        assertNull(view.getModel().getValue("org"));
        assertTrue(view.getMessages().get(0).contains("Org 1"));
    }
}
