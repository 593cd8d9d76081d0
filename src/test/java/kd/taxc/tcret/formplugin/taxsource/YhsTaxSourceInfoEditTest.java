/*
 * Opens the tax source bill through BillShowParameter, once as a new bill and once as a stored
 * one, with the fixture's org set as the request org. The tests check field defaults, the
 * recalculation of ynse and deducttax as fields change, the period taken from the voucher date for
 * per-time filing, and the zero-declare lock. The @After method resets the request org so later
 * tests start without it.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.YhsTaxSourceFixture.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.TestData;
import kd.taxc.tcret.YhsTaxSourceFixture;

public class YhsTaxSourceInfoEditTest {
    private YhsTaxSourceFixture f;

    @Before
    public void seed() {
        f = new YhsTaxSourceFixture("month");
        RequestContext.get().setOrgId(f.org);
    }

    /**
     * A null pk opens a new bill, and a stored id opens that bill.
     */
    private static FormView open(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcret_yhs_tax_source_info");
        p.setPkId(pk);
        return FormHost.open(p);
    }

    private static BigDecimal decimal(IDataModel model, String key) {
        return (BigDecimal) model.getValue(key);
    }

    @After
    public void leaveTheOrg() {
        RequestContext.get().setOrgId(0L);
    }

    @Test
    public void newBillDefaultsAndRecalculatesTheTax() {
        IDataModel model = open(null).getModel();
        assertEquals(f.office, ((DynamicObject) model.getValue("taxoffice")).getLong("id"));
        assertEquals("bdjn", model.getValue("paytype"));

        model.setValue("declaretype", "aqsb");
        model.setValue("taxitem", f.item1);
        model.setValue("verifybasis", new BigDecimal("2000"));
        // verifybasis 2000 on item1 gives ynse 0.60. The half deduction then gives deducttax 0.30,
        // and the full one gives the whole 0.60.
        assertEquals(0, new BigDecimal("0.60").compareTo(decimal(model, "ynse")));
        model.setValue("deductioncode", f.half);
        assertEquals(0, new BigDecimal("0.30").compareTo(decimal(model, "deducttax")));
        model.setValue("deductioncode", f.full);
        assertEquals(0, new BigDecimal("0.60").compareTo(decimal(model, "deducttax")));

        // another item clears what belonged to the first one and takes its own rate
        model.setValue("calctaxamount", new BigDecimal("2000"));
        // calctaxamount is set before the item change so that its reset to zero can be seen.
        model.setValue("taxitem", f.item2);
        assertNull(model.getValue("deductioncode"));
        assertEquals(0, BigDecimal.ZERO.compareTo(decimal(model, "calctaxamount")));
        assertEquals("aqhz", model.getValue("taxation"));
        // With calctaxamount cleared, ynse 1.00 has to come from the verifybasis 2000 kept under
        // item2, while the deduction cleared with the item leaves deducttax at zero.
        assertEquals(0, new BigDecimal("1.00").compareTo(decimal(model, "ynse")));
        assertEquals(0, BigDecimal.ZERO.compareTo(decimal(model, "deducttax")));
    }

    @Test
    public void perTimeFilingTakesTheVoucherDayAsPeriod() {
        IDataModel model = open(null).getModel();
        model.setValue("voucherdate", date("2026-02-10"));
        // The voucher date is set first, so choosing acsb copies that day, 2026-02-10, into both
        // period ends.
        model.setValue("declaretype", "acsb");
        assertEquals(date("2026-02-10"), model.getValue("skssqq"));
        assertEquals(date("2026-02-10"), model.getValue("skssqz"));
    }

    @Test
    public void zeroDeclareRefusesNewBillsAndLocksStoredOnes() {
        // Stored before zero declare is switched on, so there is an existing bill for the lock
        // check.
        long stored = TestData.save("tcret_yhs_tax_source_info", "org", f.org, "taxitem", f.item1).getLong("id");
        f.zeroDeclare(true);
        FormView fresh = open(null);
        // The new bill is refused: org stays empty, and the first message names the org "Org One".
        assertNull(fresh.getModel().getValue("org"));
        assertTrue(fresh.getMessages().toString(), fresh.getMessages().get(0).contains("Org One"));

        FormView bill = open(stored);
        assertFalse(bill.isEnable("taxitem", -1));
        assertFalse(bill.isEnable("calctaxamount", -1));
        // Only some fields lock: taxitem and calctaxamount are disabled while taxation stays
        // editable.
        assertTrue(bill.isEnable("taxation", -1));
    }
}
