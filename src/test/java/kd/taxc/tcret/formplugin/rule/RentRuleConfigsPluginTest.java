/*
 * Tests the tcret_rentrule_configs workbench, which shows the rules of the focused org as cards in
 * fcczzjentity. It covers switching orgs through the tree, stepping through the tree with the
 * search buttons, and opening the tcret_rule_fcczzj bill to add or edit a rule. The seed builds O1
 * and O2 with tax main status C and O3 with status A. It stores private rules r1 and r2 plus one
 * public rule on O1, and private rule r4 on O2. Saving a rule for O3, alone or in a batch, is
 * expected to fail once per rule.
 */
package kd.taxc.tcret.formplugin.rule;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The rent rule workbench: rules of the chosen org as cards, adding and editing a rule. */
public class RentRuleConfigsPluginTest {

    private long o1;
    private long o2;
    private long o3;
    private long r1;
    private long r2;
    private long r4;

    /**
     * Creates an org together with its bastax_taxorg and tctb_tax_main records and returns the org
     * id. The status argument sets the tax main status that decides whether the workbench accepts
     * the org.
     */
    public static long taxOrg(String number, String status) {
        long org = save("bos_org", "number", number, "name", number, "enable", "1").getLong("id");
        save("bastax_taxorg", "org", org, "status", "1");
        save("tctb_tax_main", "orgid", org, "status", status, "enable", "1");
        return org;
    }

    private static long rule(long org, String type, String name) {
        return save("tcret_rule_fcczzj", "org", org, "ruletype", type, "name", name, "enable", "1").getLong("id");
    }

    @Before
    public void seed() {
        MemStore.clear();
        o1 = taxOrg("O1", "C");
        o2 = taxOrg("O2", "C");
        o3 = taxOrg("O3", "A");
        r1 = rule(o1, "private", "A");
        r2 = rule(o1, "private", "B");
        rule(o1, "public", "P");
        r4 = rule(o2, "private", "D");
    }

    /**
     * Collects the fcczzjid of each card row in display order.
     */
    private static List<Object> cards(FormView view) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("fcczzjentity")) {
            ids.add(row.get("fcczzjid"));
        }
        return ids;
    }

    @Test
    public void orgRulesAreListedAddedAndEdited() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("tcret_rentrule_configs");
        param.setCustomParam("orgid", String.valueOf(o1));
        param.setCustomParam("ruletype", "private");
        FormView view = FormHost.open(param);
        // The ruletype parameter is private, so the public rule P of O1 is left out and only r1
        // and r2 show, in seeding order.
        assertEquals(Arrays.<Object>asList(r1, r2), cards(view));

        TreeView tree = view.getControl("treeviewap");
        tree.clickNode(String.valueOf(o2));
        assertEquals(Collections.<Object>singletonList(r4), cards(view));

        view.getControl("fcczzjruleadd").click();
        FormView add = view.getLastShownView();
        assertEquals("tcret_rule_fcczzj", add.getEntityId());
        // The add form receives the focused org, O2, as a string orgid parameter, not the org
        // opened first.
        assertEquals(String.valueOf(o2), add.getFormShowParameter().getCustomParam("orgid"));
        add.getModel().setValue("org", o2);
        add.getModel().setValue("ruletype", "private");
        add.getModel().setValue("name", "E");
        assertTrue(add.invokeOperation("save").isSuccess());
        add.close();
        // Closing the add form is expected to reload the cards, giving r4 and the new rule E.
        assertEquals(2, cards(view).size());

        ((CardEntry) view.getControl("fcczzjentity")).selectRowsChanged(Collections.singletonList(0), null);
        // Row 0 is still r4, so the edit panel opens the bill with r4 as its primary key.
        view.getControl("cardflexpanelap1").click();
        FormView edit = view.getLastShownView();
        assertEquals(r4, ((BillShowParameter) edit.getFormShowParameter()).getPkId());
        assertEquals("D", edit.getModel().getValue("name"));
    }

    @Test
    public void searchButtonsStepThroughTheOrgTree() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("tcret_rentrule_configs");
        param.setCustomParam("orgid", String.valueOf(o1));
        FormView view = FormHost.open(param);
        // searchnext moves the focus from O1 to O2, the next org in the tree, and searchbefore
        // returns it to O1.
        view.getControl("searchnext").click();
        assertEquals(String.valueOf(o2), ((TreeView) view.getControl("treeviewap")).getFocusNodeId());
        view.getControl("searchbefore").click();
        assertEquals(String.valueOf(o1), ((TreeView) view.getControl("treeviewap")).getFocusNodeId());
    }

    @Test
    public void unauditedOrgIsRefused() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("tcret_rentrule_configs");
        param.setCustomParam("orgid", String.valueOf(o1));
        param.setCustomParam("ruletype", "private");
        FormView view = FormHost.open(param);
        ((TreeView) view.getControl("treeviewap")).clickNode(String.valueOf(o3));
        // Clicking O3, whose status is A, leaves the cards of O1 in place and shows one message.
        assertEquals(Arrays.<Object>asList(r1, r2), cards(view));
        assertEquals(1, view.getMessages().size());

        DynamicObject rule = create("tcret_rule_fcczzj", "org", o3, "ruletype", "private", "name", "X");
        OperationResult result = OperationServiceHelper.executeOperate("save", "tcret_rule_fcczzj",
                new DynamicObject[]{rule}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        // Four records are exactly the seeded ones, so rule X was not stored.
        assertEquals(4, MemStore.all("tcret_rule_fcczzj").size());
    }

    @Test
    public void everyRuleOfUnauditedOrgInOneSaveIsRefused() {
        DynamicObject x = create("tcret_rule_fcczzj", "org", o3, "ruletype", "private", "name", "X");
        DynamicObject y = create("tcret_rule_fcczzj", "org", o3, "ruletype", "private", "name", "Y");
        OperationResult result = OperationServiceHelper.executeOperate("save", "tcret_rule_fcczzj",
                new DynamicObject[]{x, y}, OperateOption.create());
        // Each refused rule gets its own error, so two rules give two errors and nothing is
        // stored.
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertEquals(4, MemStore.all("tcret_rule_fcczzj").size());
    }
}
