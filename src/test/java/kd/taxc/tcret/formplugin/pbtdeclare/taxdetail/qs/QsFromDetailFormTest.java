/*
 * In VIEW mode, the deed tax detail list tcret_pbt_qs_list shows the deed tax registration rows
 * saved with the declaration's sbbid. In EDIT mode, it shows only the rows that a
 * bdtaxr_source_mapping record ties to it. seed stores two rows for sbbid 900, one with a relief
 * item for 30 and one without for 40, and one row for 901 that must never appear.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.taxdetail.qs;

import static kd.taxc.tcret.TestData.openTaxDetail;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;

/** The deed tax rows listed in the tax detail of a declaration. */
public class QsFromDetailFormTest {

    /**
     * The id of the 40 row, which the EDIT test maps.
     */
    private long second;

    @Before
    public void seed() {
        MemStore.clear();
        DynamicObject source = save("tdm_qishui_source", "number", "SY-1");
        DynamicObject relief = save("tpo_taxdeduction", "number", "JM-1", "name", "Relief one");
        // The relief item referenced by jmxmmcjdm is shown on the list as its number and name.
        save("tdm_qishui_dj", "sbbid", 900L, "synumber", source, "jmxmmcjdm", relief, "ynse", new BigDecimal("30"));
        second = save("tdm_qishui_dj", "sbbid", 900L, "synumber", source, "ynse", new BigDecimal("40")).getLong("id");
        save("tdm_qishui_dj", "sbbid", 901L, "synumber", source, "ynse", new BigDecimal("50"));
    }

    @Test
    public void viewListsTheDeedTaxRowsOfTheDeclaration() {
        FormView view = openTaxDetail("tcret_pbt_qs_list", "900", OperationStatus.VIEW);
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("SY-1", view.getModel().getValue("synumber", 0));
        // Rows come out in the order they were saved, so row 0 is the one with the relief and row
        // 1 has none.
        assertEquals("JM-1", view.getModel().getValue("jmxzdm", 0));
        assertEquals("Relief one", view.getModel().getValue("jmxzmc", 0));
        assertNull(view.getModel().getValue("jmxzdm", 1));
        // compareTo is used because the loaded amount may carry a different scale than 40.
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) view.getModel().getValue("ynse", 1)));
    }

    @Test
    public void editingListsTheMappedRows() {
        // The mapping points at the second row only, so EDIT lists one row, worth 40.
        save("bdtaxr_source_mapping", "sbbid", 900L, "entityname", "tdm_qishui_dj", "taxsourceid", second);
        FormView view = openTaxDetail("tcret_pbt_qs_list", "900", OperationStatus.EDIT);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) view.getModel().getValue("ynse", 0)));
    }
}
