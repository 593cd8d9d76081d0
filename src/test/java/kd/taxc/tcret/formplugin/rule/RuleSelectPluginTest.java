/*
 * Opens the tcret_select_rule picker for org O1, passing an org JSON object, a ruleentity array of
 * earlier choices and the fcczzj tab. It checks that fcczzjlist offers only the public, enabled
 * rules of O1 and ticks the earlier choices of matching type. The OK button returns the ticked
 * ids, or refuses when none are ticked. Of the five seeded rules, only r1 and r2 meet all three
 * conditions.
 */
package kd.taxc.tcret.formplugin.rule;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

/** The rule picker: public enabled rules of the org, the chosen ones ticked, the ticked ones returned. */
public class RuleSelectPluginTest {

    private long r1;
    private long r2;
    private FormView view;
    private BillList list;

    /**
     * enable is passed as a boolean here, where other tests pass the string 1.
     */
    private static long rule(long org, String type, boolean enable) {
        return save("tcret_rule_fcczzj", "org", org, "ruletype", type, "enable", enable).getLong("id");
    }

    @Before
    public void open() {
        MemStore.clear();
        long org = save("bos_org", "number", "O1").getLong("id");
        long other = save("bos_org", "number", "O2").getLong("id");
        r1 = rule(org, "public", true);
        r2 = rule(org, "public", true);
        rule(org, "private", true);
        rule(org, "public", false);
        rule(other, "public", true);
        JSONObject orgParam = new JSONObject();
        orgParam.put("id", org);
        JSONArray chosen = new JSONArray();
        // r1 is tagged fcczzj and r2 is tagged other. Only r1 is expected to be pre-ticked, so the
        // type must match this list.
        chosen.add(JSONObject.parseObject("{\"type\":\"fcczzj\",\"ruleid\":" + r1 + "}"));
        chosen.add(JSONObject.parseObject("{\"type\":\"other\",\"ruleid\":" + r2 + "}"));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("tcret_select_rule");
        param.setCustomParam("org", orgParam);
        param.setCustomParam("ruleentity", chosen);
        param.setCustomParam("current_tab", "fcczzjtab");
        view = FormHost.open(param);
        list = view.getControl("fcczzjlist");
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    @Test
    public void listsPublicEnabledRulesOfTheOrgAndReturnsTheTickedOnes() {
        assertEquals(Arrays.<Object>asList(r1, r2), ids(list.getRows()));
        assertArrayEquals(new Object[]{r1}, list.getSelectedRows().getPrimaryKeyValues());

        list.setSelectedRows(r1, r2);
        ((Button) view.getControl("btnok")).click();

        assertTrue(view.isClosed());
        // The return data is a map from fcczzj to the ticked ids, in the order they were ticked.
        assertArrayEquals(new Object[]{r1, r2}, (Object[]) ((Map<?, ?>) view.getReturnData()).get("fcczzj"));
    }

    @Test
    public void noTickedRuleIsRefused() {
        // Calling with no ids clears the selection.
        list.setSelectedRows();
        ((Button) view.getControl("btnok")).click();

        // With nothing ticked, the picker stays open, returns nothing and shows one message
        // starting with "error: ".
        assertFalse(view.isClosed());
        assertNull(view.getReturnData());
        assertEquals(1, view.getMessages().size());
        assertTrue(view.getMessages().get(0).startsWith("error: "));
    }
}
