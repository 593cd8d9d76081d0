/*
 * Tests the environmental tax detail list tcret_pbt_hbs_list, opened through
 * TestData.openTaxDetail with an sbbid string and a status. In VIEW mode, each list shows the rows
 * saved with that sbbid. In EDIT mode, it shows the rows mapped to the declaration through
 * SourceOperateHelper. A container whose list has no rows is collapsed.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.taxdetail.hbs;

import static kd.taxc.tcret.TestData.openTaxDetail;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.AdvContainer;
import kd.bos.host.MemStore;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;

public class HbsTaxDetailFormPluginTest {

    @Before
    public void reset() {
        MemStore.clear();
    }

    @Test
    public void viewShowsTheDeclarationsRowsAndCollapsesEmptyLists() {
        // Declaration 88 gets two air and water rows and one noise row; the row for sbbid 5 must
        // not be listed.
        save("tdm_pollution_air_water", "sbbid", 88L);
        save("tdm_pollution_air_water", "sbbid", 88L);
        save("tdm_pollution_air_water", "sbbid", 5L);
        save("tdm_noise_info", "sbbid", 88L);
        FormView view = openTaxDetail("tcret_pbt_hbs_list", "88", OperationStatus.VIEW);

        assertEquals(2, ((BillList) view.getControl("billlistap")).getRows().size());
        assertEquals(1, ((BillList) view.getControl("billlistap11")).getRows().size());
        assertFalse(((AdvContainer) view.getControl("advconap")).isCollapse());
        // advconap1 has no rows for 88 in this test, so it is collapsed while the other two stay
        // open.
        assertTrue(((AdvContainer) view.getControl("advconap1")).isCollapse());
        assertFalse(((AdvContainer) view.getControl("advconap11")).isCollapse());
    }

    @Test
    public void editShowsTheRowsMappedToTheDeclaration() {
        // The mapped row carries sbbid 0, while the unmapped row carries 88, so in EDIT mode the
        // mapping alone selects the listed row.
        DynamicObject mapped = save("tdm_solid_waste_info", "sbbid", 0L);
        save("tdm_solid_waste_info", "sbbid", 88L);
        SourceOperateHelper.saveMappingData("tdm_solid_waste_info", 88L, Arrays.asList(mapped));
        FormView view = openTaxDetail("tcret_pbt_hbs_list", "88", OperationStatus.EDIT);

        BillList list = (BillList) view.getControl("billlistap1");
        assertEquals(1, list.getRows().size());
        assertEquals(mapped.getPkValue(), list.getRows().get(0).getPkValue());
        // No air and water rows exist here, so advconap is collapsed.
        assertTrue(((AdvContainer) view.getControl("advconap")).isCollapse());
        assertFalse(((AdvContainer) view.getControl("advconap1")).isCollapse());
    }
}
