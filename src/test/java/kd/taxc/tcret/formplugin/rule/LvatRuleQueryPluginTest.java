/*
 * Opens the tcret_lvat_rule_query form and checks its tree of clearing units and building sub
 * types, the counts shown in node texts, and the rule list each node filters. seed() saves two
 * units for the current org: one with sub types S1 and S2, the other with S3. It saves five rules
 * that vary by org, rule type, unit, sub type and enable flag. A share bill gives the org the
 * other org's public rule for unit two and sub type S3. The tests also cover refresh and opening a
 * rule from its list link.
 */
package kd.taxc.tcret.formplugin.rule;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The rule tree of clearing units and building sub types, and the rule list it filters. */
public class LvatRuleQueryPluginTest {

    /**
     * The seeded org, also set as the request context's org; rules saved under org + 1 belong to
     * another org.
     */
    private long org;
    private long u1;
    private long u2;
    private DynamicObject sub1;
    private DynamicObject sub2;
    private DynamicObject sub3;
    private long r1;
    /**
     * The other org's public rule; it reaches this org only through the share bill's plan.
     */
    private long shared;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        RequestContext.get().setOrgId(org);
        sub1 = save("tcret_tdzzs_fclxzm", "number", "S1", "name", "Sub one");
        sub2 = save("tcret_tdzzs_fclxzm", "number", "S2", "name", "Sub two");
        sub3 = save("tcret_tdzzs_fclxzm", "number", "S3", "name", "Sub three");
        // Unit one gets two sub types and unit two one; the tree text uses each unit's project
        // name.
        u1 = unit("Unit one", sub1, sub2);
        u2 = unit("Unit two", sub3);
        // Enabled rules for unit one under S1 and S2, and a disabled one for unit two under S3.
        r1 = rule(org, "private", u1, sub1, "1");
        rule(org, "private", u1, sub2, "1");
        rule(org, "private", u2, sub3, "0");
        // The other org's rules have no unit and no sub type.
        rule(org + 1, "private", 0L, null, "1");
        shared = rule(org + 1, "public", 0L, null, "1");
        // The bill comes from create and is saved once every nested entry of its plan is filled.
        DynamicObject bill = create("tcret_tdzzs_edit_share", "org", org);
        DynamicObject plan = bill.getDynamicObjectCollection("planentity").addNew();
        plan.getDynamicObjectCollection("orgentity").addNew().set("orgid", org);
        plan.getDynamicObjectCollection("prepayentity").addNew().set("prepayid", u2);
        plan.getDynamicObjectCollection("fclxzmentity").addNew().set("fclxzmid", sub3.getLong("id"));
        plan.getDynamicObjectCollection("ruleentity").addNew().set("ruleid", shared);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private long unit(String name, DynamicObject... subs) {
        DynamicObject u = create("tdm_tdzzs_clearing_unit", "org", org, "status", "C",
                "phase", create("tdm_tdzzs_phase", "number", "LVAT-sblx-01"), "taxproject", create("tdm_tax_project", "name", name));
        for (DynamicObject sub : subs) {
            u.getDynamicObjectCollection("prepaymentinfo").addNew().set("subbuildingtype", sub);
        }
        SaveServiceHelper.save(new DynamicObject[]{u});
        return u.getLong("id");
    }

    private static long rule(long org, String type, long yjxm, DynamicObject sub, String enable) {
        return save("tcret_lvat_rule", "org", org, "ruletype", type, "yjxm", yjxm,
                "subbuildingtype", sub == null ? null : sub.getLong("id"), "enable", enable).getLong("id");
    }

    private static FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_lvat_rule_query");
        return FormHost.open(p);
    }

    /**
     * Collects node texts depth first, parent before children, and skips nodes whose children are
     * null.
     */
    private static List<String> texts(List<TreeNode> nodes, List<String> out) {
        for (TreeNode n : nodes) {
            out.add(n.getText());
            if (n.getChildren() != null) {
                texts(n.getChildren(), out);
            }
        }
        return out;
    }

    private static int rows(FormView view) {
        return ((BillList) view.getControl("billlistap")).getRows().size();
    }

    @Test
    public void treeCountsRulesAndNodesFilterTheList() {
        FormView view = open();
        TreeView tree = view.getControl("treeviewap");
        List<String> texts = texts(tree.getNodes(), new ArrayList<String>());
        // Six texts across all levels; Unit one(2) counts its two enabled rules, and Sub three(1)
        // shows one rule.
        assertEquals(6, texts.size());
        assertEquals(true, texts.contains("Unit one(2)"));
        assertEquals(true, texts.contains("Sub three(1)"));
        // The root list shows three of the five rules, and clicking unit one narrows it to two.
        assertEquals(3, rows(view));
        tree.clickNode(String.valueOf(u1));
        assertEquals(2, rows(view));
        tree.clickNode(sub3.getString("id"));
        assertEquals(1, rows(view));
        // Under S3 the only row is the shared rule, so unit two's disabled rule stays out of the
        // list.
        assertEquals(shared, ((BillList) view.getControl("billlistap")).getRows().get(0).getLong("id"));
        view.getModel().setValue("showdisable", true);
        // With showdisable on, the list grows to four rows.
        assertEquals(4, rows(view));
    }

    @Test
    public void refreshKeepsTheRootListAndLinkOpensTheRule() {
        FormView view = open();
        view.invokeOperation("refresh");
        assertEquals(3, rows(view));
        BillList list = view.getControl("billlistap");
        int row = 0;
        // Finds r1 by id because row order is not assumed; a missing r1 would run past the end of
        // the rows.
        while (list.getRows().get(row).getLong("id") != r1) {
            row++;
        }
        list.hyperLinkClick("name", row);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("tcret_lvat_rule", shown.getFormId());
        // The shown pkId is read through Number so that any numeric type compares against r1.
        assertEquals(r1, ((Number) shown.getPkId()).longValue());
        assertEquals("private", shown.getCustomParam("ruletype"));
    }
}
