/*
 * Drives the manual tax source add dialog from start to finish through the in-memory host. open()
 * reaches the dialog through the list's tblnew operation; each test then fills entry rows, presses
 * btnok and reads the stored records back from MemStore. byItem() keys the stored records by tax
 * item, so each row's outcome can be checked on its own. The fixture's zero-declare switch must be
 * on while the dialog opens and off before amounts are entered. The last test turns it back on
 * after opening to check the locked fields and the save with zero amounts.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tcret.YhsTaxSourceFixture;

public class YhsTaxSourceHandAddFormPluginTest {
    /**
     * A new fixture with a "season" period is built before each test; its org, items, deduction
     * codes and zero-declare switch are shared by all the tests here.
     */
    private YhsTaxSourceFixture f;
    /**
     * The list that opened the dialog; once the dialog closes, the success message is read from
     * here and not from the dialog.
     */
    private ListView list;

    @Before
    public void seed() {
        f = new YhsTaxSourceFixture("season");
    }

    /**
     * The manual add dialog as the tax source list opens it. The org passes the licence guard as a
     * zero-declare org; the parameter is then turned off so that amounts can be entered.
     */
    private FormView open() {
        f.zeroDeclare(true);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("tcret_yhs_tax_source_info");
        p.setCustomParam("orgid", String.valueOf(f.org));
        list = (ListView) FormHost.open(p);
        list.invokeOperation("tblnew");
        // Turned off only after tblnew has run; if it stayed on, the dialog would keep the amount
        // fields locked, as the last test shows.
        f.zeroDeclare(false);
        return list.getLastShownView();
    }

    /**
     * Puts the same basis into both calctaxamount and verifybasis, copies the row's period end
     * skssqz into the voucher date and sets the voucher count to 1. From the expectations below,
     * basis 1000 on item1 gives ynse 0.30.
     */
    private static void fill(IDataModel model, int row, String basis, long deduction) {
        model.setValue("calctaxamount", new BigDecimal(basis), row);
        model.setValue("verifybasis", new BigDecimal(basis), row);
        model.setValue("deductioncode", deduction, row);
        model.setValue("voucherdate", model.getValue("skssqz"), row);
        model.setValue("vouchernum", 1, row);
    }

    /**
     * A second source for the same item would replace the first in the map, so a size check counts
     * distinct items.
     */
    private static Map<Long, DynamicObject> byItem() {
        Map<Long, DynamicObject> map = new HashMap<>();
        for (DynamicObject o : MemStore.all("tcret_yhs_tax_source_info")) {
            map.put(o.getLong("taxitem.id"), o);
        }
        return map;
    }

    @Test
    public void twoRowsBecomeTwoTaxSources() {
        FormView view = open();
        IDataModel model = view.getModel();
        assertEquals("tcret_yhssycj_add_hand", view.getFormShowParameter().getFormId());
        // The dialog opens with two preloaded rows, and the first is marked as fixed.
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals("1", model.getValue("isfixed", 0));
        fill(model, 0, "1000", f.full);
        fill(model, 1, "2000", f.half);
        view.invokeOperation("btnok");

        Map<Long, DynamicObject> saved = byItem();
        assertEquals(2, saved.size());
        DynamicObject one = saved.get(f.item1);
        assertNotNull(one.getString("billno"));
        assertEquals("A", one.getString("billstatus"));
        assertEquals("useradd", one.getString("datasource"));
        assertEquals("season", one.getString("taxlimit"));
        assertEquals("bdjn", one.getString("paytype"));
        // 1000 on item1 gives 0.30, and the full deduction takes all of it; 2000 on item2 gives
        // 1.00, and the half deduction takes 0.50.
        assertEquals(0, new BigDecimal("0.30").compareTo(one.getBigDecimal("ynse")));
        assertEquals(0, new BigDecimal("0.30").compareTo(one.getBigDecimal("deducttax")));
        DynamicObject two = saved.get(f.item2);
        assertEquals(0, new BigDecimal("1.00").compareTo(two.getBigDecimal("ynse")));
        assertEquals(0, new BigDecimal("0.50").compareTo(two.getBigDecimal("deducttax")));
        assertTrue(view.isClosed());
        assertTrue(list.getMessages().toString().contains("success"));
    }

    @Test
    public void aRowWithoutVoucherDateSavesNothing() {
        FormView view = open();
        IDataModel model = view.getModel();
        fill(model, 0, "1000", f.full);
        fill(model, 1, "2000", f.half);
        // Clearing the voucher date on row 1 alone must block the whole save: the dialog stays
        // open, the last message is an error and nothing is stored.
        model.setValue("voucherdate", null, 1);
        view.invokeOperation("btnok");
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().toString(), view.getMessages().get(view.getMessages().size() - 1).startsWith("error"));
        assertTrue(MemStore.all("tcret_yhs_tax_source_info").isEmpty());
    }

    @Test
    public void preloadedRowsStayAndDuplicateRowsAreRefused() {
        FormView view = open();
        IDataModel model = view.getModel();
        ((EntryGrid) view.getControl("entryentity")).selectRowsChanged(Collections.singletonList(0), Collections.emptyList());
        // The message count is taken first, so the message raised by deleteentry can be found at
        // index shown; the preloaded rows must survive the delete.
        int shown = view.getMessages().size();
        view.invokeOperation("deleteentry");
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertTrue(view.getMessages().get(shown).startsWith("error"));

        // The new row 2 repeats item1 from row 0. The refusal names the rows 1-based, so rows 0
        // and 2 appear as "1,3".
        view.invokeOperation("newentry");
        model.setValue("taxitem", f.item1, 2);
        fill(model, 0, "1000", f.full);
        fill(model, 1, "2000", f.half);
        fill(model, 2, "3000", f.full);
        view.invokeOperation("btnok");
        assertTrue(view.getMessages().toString(), view.getMessages().get(view.getMessages().size() - 1).contains("1,3"));
        assertTrue(MemStore.all("tcret_yhs_tax_source_info").isEmpty());
    }

    @Test
    public void aZeroDeclareOrgSavesItsCardItemsWithNoAmounts() {
        FormView view = open();
        // Switched back on with the dialog already open; the amount and declare type fields must
        // then be disabled, and btnok stores both rows with a zero amount and a zero voucher
        // count.
        f.zeroDeclare(true);
        assertFalse(view.isEnable("calctaxamount", 0));
        assertFalse(view.isEnable("declaretype", -1));
        view.invokeOperation("btnok");
        assertEquals(2, byItem().size());
        for (DynamicObject saved : byItem().values()) {
            assertEquals(0, BigDecimal.ZERO.compareTo(saved.getBigDecimal("calctaxamount")));
            assertEquals(0, saved.getInt("vouchernum"));
        }
    }
}
