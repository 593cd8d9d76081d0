/*
 * Tests the tcret_lvat_rule list, the new-rule bill with its cascading pickers, and the save
 * operation run directly on unsaved objects. The seed builds org O1 with a tctb_tax_main record of
 * status C. It also builds two building types, two sub types and clearing unit U1 with three
 * prepaymentinfo rows: (BT1, S1), (BT1, no sub type) and (BT2, S2). The helpers open the list
 * filtered by rule type, create a bill through the list's new operation, add entry rows and read
 * the id filter that a picker hands to BeforeF7SelectEvent.
 */
package kd.taxc.tcret.formplugin.rule;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Prepayment rules (tcret_lvat_rule): list, bill and save checks. */
public class LvatRulePluginTest {

    private long org;
    private long unit;
    private DynamicObject bt1;
    private DynamicObject bt2;
    private DynamicObject sub1;
    private DynamicObject sub2;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        save("tctb_tax_main", "orgid", org, "status", "C", "enable", "1");
        bt1 = save("tdm_building_type", "number", "BT1");
        bt2 = save("tdm_building_type", "number", "BT2");
        sub1 = save("tcret_tdzzs_fclxzm", "number", "S1");
        sub2 = save("tcret_tdzzs_fclxzm", "number", "S2");
        // The unit is built unsaved so its entry rows can be filled before a single
        // SaveServiceHelper.save; its id is read only after that save.
        DynamicObject u = create("tdm_tdzzs_clearing_unit", "org", org, "number", "U1");
        DynamicObjectCollection info = u.getDynamicObjectCollection("prepaymentinfo");
        // Rows are addressed by insertion order: index 0 is BT1 with S1, index 1 is BT1 with no
        // sub type, and index 2 is BT2 with S2.
        info.addNew().set("buildingtype", bt1);
        info.get(0).set("subbuildingtype", sub1);
        info.addNew().set("buildingtype", bt1);
        info.addNew().set("buildingtype", bt2);
        info.get(2).set("subbuildingtype", sub2);
        SaveServiceHelper.save(new DynamicObject[]{u});
        unit = u.getLong("id");
    }

    /**
     * The ruletype custom parameter restricts the list. With one private and one public rule
     * stored, the private list shows only one row.
     */
    private static ListView list(String ruletype) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("tcret_lvat_rule");
        p.setCustomParam("ruletype", ruletype);
        return (ListView) FormHost.open(p);
    }

    /**
     * Because the bill is created from the private list, it starts with ruletype private, as the
     * first test asserts.
     */
    private FormView newRule() {
        ListView list = list("private");
        list.invokeOperation("new");
        return list.getLastShownView();
    }

    /**
     * createNewEntryRow returns the index of the new row, and both setValue calls target that
     * index.
     */
    private static void row(FormView bill, String datatype, String vatrate) {
        int row = bill.getModel().createNewEntryRow("entryentity");
        bill.getModel().setValue("datatype", datatype, row);
        bill.getModel().setValue("vatrate", new BigDecimal(vatrate), row);
    }

    /**
     * Returns the value of the first custom filter whose property is id, or null when the event
     * carries no such filter.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> ids(BeforeF7SelectEvent evt) {
        for (QFilter f : evt.getCustomQFilters()) {
            if ("id".equals(f.getProperty())) {
                return (List<Object>) f.getValue();
            }
        }
        return null;
    }

    @Test
    public void newPrivateRuleIsNumberedTypedAndSaved() {
        save("tcret_lvat_rule", "ruletype", "private", "number", "R1");
        save("tcret_lvat_rule", "ruletype", "public", "number", "R2");
        assertEquals(1, list("private").getBillList().getRows().size());

        FormView bill = newRule();
        assertEquals("private", bill.getModel().getValue("ruletype"));
        assertTrue(((String) bill.getModel().getValue("number")).startsWith("SBB"));
        bill.getModel().setValue("org", org);
        bill.getModel().setValue("yjxm", unit);
        bill.getModel().setValue("buildingtype", bt1.getLong("id"));
        bill.getModel().setValue("subbuildingtype", sub1.getLong("id"));
        row(bill, "jsflqs", "0.09");
        assertTrue(bill.invokeOperation("save").isSuccess());
        // Three records means the two seeded rules plus the new one, which is read as the third
        // record in store order.
        assertEquals(3, MemStore.all("tcret_lvat_rule").size());
        DynamicObject saved = MemStore.all("tcret_lvat_rule").get(2);
        assertEquals("private", saved.getString("ruletype"));
        // The dotted path reads the number of the referenced sub type record.
        assertEquals("S1", saved.getString("subbuildingtype.number"));
    }

    @Test
    public void pickersFollowOrgUnitBuildingTypeAndAChangeClearsBelow() {
        FormView bill = newRule();
        bill.getModel().setValue("org", org);
        BeforeF7SelectEvent units = ((BasedataEdit) bill.getControl("yjxm")).openF7(0);
        // After the org is set, the unit picker is expected to carry exactly two custom filters.
        assertEquals(2, units.getCustomQFilters().size());
        bill.getModel().setValue("yjxm", unit);
        // The unit rows give BT1, BT1 and BT2, so the id list may repeat BT1. The HashSet counts
        // distinct ids, which gives 2.
        assertEquals(2, new java.util.HashSet<>(ids(((BasedataEdit) bill.getControl("buildingtype")).openF7(0))).size());
        bill.getModel().setValue("buildingtype", bt1.getLong("id"));
        // With BT1 chosen, the matching rows give S1 and a blank sub type, and only S1 is
        // expected. The id is compared through Number because its boxed type is not fixed.
        List<Object> subs = ids(((BasedataEdit) bill.getControl("subbuildingtype")).openF7(0));
        assertEquals(1, subs.size());
        assertEquals(sub1.getLong("id"), ((Number) subs.get(0)).longValue());
        bill.getModel().setValue("subbuildingtype", sub1.getLong("id"));

        // Switching to a new org O2 is expected to clear the unit, the building type and the sub
        // type below it.
        bill.getModel().setValue("org", save("bos_org", "number", "O2").getLong("id"));
        assertNull(bill.getModel().getValue("yjxm"));
        assertNull(bill.getModel().getValue("buildingtype"));
        assertNull(bill.getModel().getValue("subbuildingtype"));
    }

    @Test
    public void saveRefusesOrgThatIsNoTaxMainAndZeroVatRate() {
        long other = save("bos_org", "number", "O2").getLong("id");
        // Org O2 has no tctb_tax_main record, so this bill should fail on the org. The second bill
        // fails on its zero VAT rate.
        DynamicObject badOrg = create("tcret_lvat_rule", "org", other, "number", "A");
        DynamicObject zeroRate = create("tcret_lvat_rule", "org", org, "number", "B");
        zeroRate.getDynamicObjectCollection("entryentity").addNew().set("datatype", "gjqs");
        DynamicObject r = zeroRate.getDynamicObjectCollection("entryentity").addNew();
        r.set("datatype", "yjjsflqs");
        // The zero-rate row is the second entry row; the second error message is expected to
        // contain 2.
        r.set("vatrate", BigDecimal.ZERO);
        OperationResult result = kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("save",
                "tcret_lvat_rule", new DynamicObject[]{badOrg, zeroRate}, kd.bos.dataentity.OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertTrue(result.getAllErrorOrValidateInfo().get(1).getMessage().contains("2"));
        // Neither bill is stored, so the valid parts of the batch are not saved either.
        assertTrue(MemStore.all("tcret_lvat_rule").isEmpty());
    }
}
