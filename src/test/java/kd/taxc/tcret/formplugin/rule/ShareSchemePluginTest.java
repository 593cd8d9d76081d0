/*
 * Builds tcret_edit_sharingscheme bills through the seedOrgs, newPlan and pick helpers of
 * TdzzsYjSharingPlanPluginTest, plus a local rule picker. It checks that a complete scheme saves
 * and that HouseRentServiceHelper.fetchRules then finds its rule for the lease. It also checks
 * that a scheme lacking a lease or a rule is refused, and that deleting an org after confirmation
 * also removes the leases picked under it. seedOrgs clears MemStore, so it must run before the
 * leases and the rule are saved.
 */
package kd.taxc.tcret.formplugin.rule;

import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.formplugin.rule.TdzzsYjSharingPlanPluginTest.newPlan;
import static kd.taxc.tcret.formplugin.rule.TdzzsYjSharingPlanPluginTest.pick;
import static kd.taxc.tcret.formplugin.rule.TdzzsYjSharingPlanPluginTest.seedOrgs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.MemStore;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.business.taxsource.HouseRentServiceHelper;

/** House rent sharing schemes (tcret_edit_sharingscheme) built through the pickers and saved. */
public class ShareSchemePluginTest {

    private long org;
    private long sub;
    private long lease1;
    private long lease2;
    private long rule;

    @Before
    public void seed() {
        long[] orgs = seedOrgs();
        org = orgs[0];
        sub = orgs[1];
        // O3 has no parent and no tax main record. Its lease L3 must not be offered by the lease
        // picker, which offers only L1 and L2.
        long other = save("bos_org", "number", "O3", "name", "Org three").getLong("id");
        lease1 = save("tdm_house_rental_info", "org", sub, "number", "L1", "enable", "1").getLong("id");
        lease2 = save("tdm_house_rental_info", "org", sub, "number", "L2", "enable", "1").getLong("id");
        save("tdm_house_rental_info", "org", other, "number", "L3", "enable", "1");
        rule = save("tcret_rule_fcczzj", "org", org, "ruletype", "public", "enable", "1", "name", "Rent rule").getLong("id");
    }

    /**
     * Runs the editrule operation, checks that the tcret_select_rule dialog opened, ticks the rule
     * and confirms with OK.
     */
    private static void pickRule(FormView view, long rule) {
        view.invokeOperation("editrule");
        FormView dialog = view.getLastShownView();
        assertEquals("tcret_select_rule", dialog.getFormShowParameter().getFormId());
        ((BillList) dialog.getControl("fcczzjlist")).setSelectedRows(rule);
        ((Button) dialog.getControl("btnok")).click();
    }

    @Test
    public void schemeBuiltThroughPickersIsSavedAndFoundByTheRentEngine() {
        FormView view = newPlan("tcret_edit_sharingscheme", org, "Rent plan");
        assertEquals(2, pick(view, "label_addorg", sub));
        assertEquals(2, pick(view, "label_addlease", lease1));
        pickRule(view, rule);
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject saved = MemStore.all("tcret_edit_sharingscheme").get(0);
        assertEquals("Rent plan", saved.getDynamicObjectCollection("planentity").get(0).getString("name"));
        // Both leases are queried for org sub, but only lease1 is in the scheme, so the map holds
        // a single key.
        Map<Long, List<DynamicObject>> rules = HouseRentServiceHelper.fetchRules(Arrays.<Object>asList(lease1, lease2), sub);
        assertEquals(1, rules.size());
        assertEquals(rule, rules.get(lease1).get(0).getLong("id"));
    }

    @Test
    public void schemeWithoutLeaseOrRuleIsRefusedAndOrgDeleteTakesItsLeases() {
        FormView view = newPlan("tcret_edit_sharingscheme", org, "Rent plan");
        pick(view, "label_addorg", sub);
        // The first save lacks a lease and the second lacks a rule, so two messages result and
        // nothing is stored.
        view.invokeOperation("save");
        pick(view, "label_addlease", lease1, lease2);
        view.invokeOperation("save");
        assertEquals(2, view.getMessages().size());
        assertTrue(MemStore.all("tcret_edit_sharingscheme").isEmpty());

        ((EntryGrid) view.getControl("orgentity")).selectRowsChanged(java.util.Collections.singletonList(0), null);
        // deleteorg only asks first; the org row and its leases go only after the Yes answer.
        view.invokeOperation("deleteorg");
        assertEquals(1, view.getConfirms().size());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, view.getModel().getEntryRowCount("orgentity"));
        assertEquals(0, view.getModel().getEntryRowCount("leaseentity"));
    }
}
