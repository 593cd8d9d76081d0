/*
 * Builds tcret_tdzzs_edit_share plans through the pickers, by way of helpers also used by
 * ShareSchemePluginTest. After a save, the plan is checked through TdzzsSharingPlanServiceHelper
 * and a query on tcret_tdzzs_share. The seed builds O1 with child O2, another child O3 with no tax
 * main record, sub types S1 and S2, and clearing unit U2 on O2 with one prepaymentinfo row per sub
 * type. It also stores one public and one private tcret_lvat_rule on O1. The tests expect a plan
 * to need an org, a prepayment item, a sub type and a rule, and to have a unique name.
 */
package kd.taxc.tcret.formplugin.rule;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcret.business.rule.TdzzsSharingPlanServiceHelper;

/** Prepayment sharing plans (tcret_tdzzs_edit_share) built through the pickers and saved. */
public class TdzzsYjSharingPlanPluginTest {

    private long org;
    private long sub;
    private long unit;
    private long s1;
    private long s2;
    private long rule;

    @Before
    public void seed() {
        long[] orgs = seedOrgs();
        org = orgs[0];
        sub = orgs[1];
        // O3 is a child of O1 with no tctb_tax_main record.
        save("bos_org", "number", "O3", "name", "Org three", "parent", org);
        s1 = save("tcret_tdzzs_fclxzm", "number", "S1", "name", "Sub one").getLong("id");
        s2 = save("tcret_tdzzs_fclxzm", "number", "S2", "name", "Sub two").getLong("id");
        // The phase and the tax project are built with create and attached to the unit unsaved.
        DynamicObject u = create("tdm_tdzzs_clearing_unit", "org", sub, "number", "U2", "enable", "1", "status", "C",
                "phase", create("tdm_tdzzs_phase", "number", "LVAT-sblx-01"), "taxproject", create("tdm_tax_project", "number", "P2"));
        // The two rows carry S1 and S2, so the sub type picker offers two rows.
        u.getDynamicObjectCollection("prepaymentinfo").addNew().set("subbuildingtype", s1);
        u.getDynamicObjectCollection("prepaymentinfo").addNew().set("subbuildingtype", s2);
        SaveServiceHelper.save(new DynamicObject[]{u});
        unit = u.getLong("id");
        // Only the public rule is offered by the rule picker, so it offers one row; the private
        // rule must not appear.
        rule = save("tcret_lvat_rule", "org", org, "enable", "1", "ruletype", "public", "name", "Shared rule").getLong("id");
        save("tcret_lvat_rule", "org", org, "enable", "1", "ruletype", "private", "name", "Own rule");
    }

    /** O1 and its child O2, both with an audited tax main record: {org, sub}. */
    static long[] seedOrgs() {
        // Clearing here means any caller must save its other records after this call, or they are
        // lost.
        MemStore.clear();
        long org = save("bos_org", "number", "O1", "name", "Org one").getLong("id");
        long sub = save("bos_org", "number", "O2", "name", "Org two", "parent", org).getLong("id");
        save("tctb_tax_main", "orgid", org, "status", "C", "enable", "1");
        save("tctb_tax_main", "orgid", sub, "status", "C", "enable", "1");
        return new long[]{org, sub};
    }

    /** The plan bill of the org opened, with a new plan of that name. */
    static FormView newPlan(String formId, long org, String name) {
        // newplan must run before planname is set, since the name goes on the plan that the
        // operation creates.
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setCustomParam("orgid", String.valueOf(org));
        FormView view = FormHost.open(p);
        view.invokeOperation("newplan");
        view.getModel().setValue("planname", name);
        return view;
    }

    /** Opens a picker by its click key (or operation) and picks the rows by id. */
    static int pick(FormView view, String clickKey, Object... ids) {
        // Keys starting with label_ are clicked as controls; any other key runs as an operation.
        if (clickKey.startsWith("label_")) {
            ((Control) view.getControl(clickKey)).click();
        } else {
            view.invokeOperation(clickKey);
        }
        // The picker is taken as the last shown view and must be a ListView. The count of offered
        // rows is read before selecting.
        ListView list = (ListView) view.getLastShownView();
        int offered = list.getBillList().getRows().size();
        list.getBillList().setSelectedRows(ids);
        // Sends the selected rows back to the bill and closes the list. The method returns the
        // number of rows offered, not the number picked.
        list.returnDataToParent(list.getBillList().getSelectedRows());
        list.close();
        return offered;
    }

    /**
     * Gives a plan with org O2 and unit U2 but no sub type or rule, the state the refusal and
     * delete tests start from.
     */
    private FormView planWithOrgAndItem(String name) {
        FormView view = newPlan("tcret_tdzzs_edit_share", org, name);
        pick(view, "label_addorg", sub);
        pick(view, "label_addprepay", unit);
        return view;
    }

    @Test
    public void planBuiltThroughPickersIsSavedAndFoundByTheEngines() {
        FormView view = newPlan("tcret_tdzzs_edit_share", org, "Plan A");
        assertEquals(2, pick(view, "label_addorg", sub));
        assertEquals(1, pick(view, "label_addprepay", unit));
        assertEquals(2, pick(view, "label_addfclxzm", s1));
        assertEquals(1, pick(view, "editrule", rule));
        assertTrue(view.invokeOperation("save").isSuccess());

        // The bill is looked up by org, while the plan is looked up by the id of its planentity
        // row.
        DynamicObject bill = TdzzsSharingPlanServiceHelper.querySharingPlan(new QFilter("org", "=", org));
        long planId = MemStore.all("tcret_tdzzs_edit_share").get(0).getDynamicObjectCollection("planentity").get(0).getLong("id");
        DynamicObject plan = TdzzsSharingPlanServiceHelper.queryPlanById(planId);
        assertEquals(MemStore.all("tcret_tdzzs_edit_share").get(0).getLong("id"), bill.getLong("id"));
        assertEquals("Plan A", plan.getString("name"));
        // After the save, the plan is expected to be queryable from tcret_tdzzs_share by org, unit
        // and sub type. It should give exactly one rule row.
        DynamicObjectCollection rules = QueryServiceHelper.query("tcret_tdzzs_share", "ruleentity.ruleid as ruleid", new QFilter[]{
                new QFilter("orgentity.orgid", "=", sub), new QFilter("prepayentity.prepayid", "=", unit),
                new QFilter("fclxzmentity.fclxzmid", "=", s1)});
        assertEquals(1, rules.size());
        assertEquals(rule, rules.get(0).getLong("ruleid"));
        assertEquals("yjrule", plan.getDynamicObjectCollection("ruleentity").get(0).getString("type"));
    }

    @Test
    public void planMissingSubTypeOrRuleOrWithDuplicateNameIsRefused() {
        FormView view = planWithOrgAndItem("Plan A");
        // The three saves fail in turn: no sub type, then no rule, then a second new plan reusing
        // the name Plan A. The third message names the plan.
        view.invokeOperation("save");
        pick(view, "label_addfclxzm", s1);
        view.invokeOperation("save");
        pick(view, "editrule", rule);
        view.invokeOperation("newplan");
        view.getModel().setValue("planname", "Plan A");
        view.invokeOperation("save");
        assertEquals(3, view.getMessages().size());
        assertTrue(view.getMessages().get(2).contains("Plan A"));
        assertTrue(MemStore.all("tcret_tdzzs_edit_share").isEmpty());
    }

    @Test
    public void deletingSharedOrgAsksThenRemovesItsItemsAndSubTypes() {
        FormView view = planWithOrgAndItem("Plan A");
        pick(view, "label_addfclxzm", s1, s2);
        ((EntryGrid) view.getControl("orgentity")).selectRowsChanged(java.util.Collections.singletonList(0), null);
        view.invokeOperation("deleteorg");
        // The org row stays until the confirmation is answered Yes; then its items and sub types
        // are removed with it.
        assertEquals(1, view.getModel().getEntryRowCount("orgentity"));
        assertEquals(1, view.getConfirms().size());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, view.getModel().getEntryRowCount("orgentity"));
        assertEquals(0, view.getModel().getEntryRowCount("prepayentity"));
        assertEquals(0, view.getModel().getEntryRowCount("fclxzmentity"));
    }
}
