/*
 * Runs AccountDetailTask on the thread pool for one rule and checks the detail rows it returns.
 * There is one row per rule setting, each summing the March 2024 contract rows under its own
 * options. A second rule then runs with the same dataMap and errorMap. Rows already taken by the
 * first rule are reported with both rule names.
 */
package kd.taxc.tcret.business.taxsource.task;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.YhsTestData.contractSource;
import static kd.taxc.tcret.YhsTestData.d;
import static kd.taxc.tcret.YhsTestData.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;

public class AccountDetailTaskTest {

    /**
     * Adds a setting on the source table with direction 1, then applies the name/value pairs in
     * values in order, so a later pair overrides these defaults.
     */
    private static DynamicObject setting(DynamicObject rule, DynamicObject source, DynamicObject amount, Object... values) {
        DynamicObject s = rule.getDynamicObjectCollection("entryentity").addNew();
        s.set("table", source.getPkValue());
        s.set("amountfield", amount);
        s.set("datadirection", "1");
        for (int i = 0; i < values.length; i += 2) {
            s.set((String) values[i], values[i + 1]);
        }
        return s;
    }

    private static List<DynamicObject> run(DynamicObject rule, Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, long org) {
        // Reloads the rule from the store so its settings are read as saved.
        rule = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "tcsd_rule_yshtpz");
        // The model covers 2024-03-01 to 2024-03-31 with an empty OrgRelationMap; serial S1 is
        // expected back on every detail.
        EngineModel model = new EngineModel(String.valueOf(org), "2024-03-01", "2024-03-31");
        model.addCustom("OrgRelationMap", new HashMap<String, List<Long>>());
        AccountDetailTask task = new AccountDetailTask(dataMap, errorMap, rule, model, rule.getDynamicObjectCollection("entryentity"), "S1",
                "tcret_ysh_tax_source_de", "", "tcsd_rule_yshtpz", null, BaseTaxCategory.YHS, null);
        // Submits the task and collects the detail rows from its future.
        return EngineTask.getFutureList(ThreadPoolsService.getInstance().submitReturnFuture(task));
    }

    @Test
    public void eachSettingSumsItsRowsWithItsOptionsAndSharedRowsAreReported() {
        MemStore.clear();
        long org = id("bos_org", "number", "O1");
        DynamicObject source = contractSource();
        DynamicObject amount = source.getDynamicObjectCollection("entryentity").get(2);
        // Only the three March rows count, giving 1000 − 500 + 200 = 700; the 99 on 2024-04-01 is
        // outside the period.
        String[][] books = {{"2024-03-02", "1000"}, {"2024-03-09", "-500"}, {"2024-03-30", "200"}, {"2024-04-01", "99"}};
        for (String[] b : books) {
            save("tdm_contract", "org", org, "bizdate", d(b[0]), "amount", new BigDecimal(b[1]));
        }
        DynamicObject rule = create("tcsd_rule_yshtpz", "name", "first");
        setting(rule, source, amount);
        setting(rule, source, amount, "absolute", true);
        setting(rule, source, amount, "datadirection", "2",
                "conditionjson", "[{\"fieldName\":\"amount\",\"compareType\":\">=\",\"value\":300}]");
        setting(rule, source, amount, "datatype", "gjqs", "jsbl", new BigDecimal("0.3"));
        setting(rule, source, amount, "datatype", "jsflqs", "vatrate", new BigDecimal("0.25"));
        setting(rule, source, amount);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        Map<String, String> dataMap = new ConcurrentHashMap<>();
        Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();

        List<DynamicObject> details = run(rule, dataMap, errorMap, org);
        // Plain gives 700 and absolute gives 1000+500+200 = 1700. Direction 2 with amount >= 300
        // keeps only 1000, negated to −1000. gjqs gives 700×0.3 = 210, jsflqs gives 700/1.25 =
        // 560, and plain again gives 700.
        String[] expected = {"700", "1700", "-1000", "210", "560", "700"};
        assertEquals(expected.length, details.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(i + ": " + details.get(i).getBigDecimal("amount"), 0,
                    new BigDecimal(expected[i]).compareTo(details.get(i).getBigDecimal("amount")));
            assertEquals("S1", details.get(i).getString("serialno"));
        }
        assertEquals("1", details.get(0).getString("type"));

        DynamicObject other = create("tcsd_rule_yshtpz", "name", "second");
        setting(other, source, amount);
        SaveServiceHelper.save(new DynamicObject[]{other});
        // The second rule reads the same March rows; through the shared maps, each of the three
        // rows counted by both rules gets one error entry listing first and second.
        run(other, dataMap, errorMap, org);
        assertEquals(3, errorMap.size());
        for (Map<String, Object> error : errorMap.values()) {
            assertTrue(((Set<?>) error.get("rulelist")).contains("first") && ((Set<?>) error.get("rulelist")).contains("second"));
        }
    }
}
