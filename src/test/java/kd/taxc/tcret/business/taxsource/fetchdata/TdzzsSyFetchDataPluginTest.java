/*
 * Seeds an org and a clearing unit with two prepayment entries. It adds a custom income datasource
 * with three income rows and two rules: one bound to the unit and sub type S1, and an unbound one
 * shared to sub type S2 through a share plan. One test goes end to end through the declaration
 * service and reads the stored details and declare data; the other calls the plugin's query
 * directly. Both expect one row per prepayment entry of the unit, each holding the income of the
 * rules that reach it.
 */
package kd.taxc.tcret.business.taxsource.fetchdata;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** Prepayment details of a land VAT declaration (latyj), as the declaration framework fetches them. */
public class TdzzsSyFetchDataPluginTest {

    /**
     * Income type ids set on the two rules; the rows show their amounts in the hbsr and swjqtsr
     * columns.
     */
    static final long HBSR = 1361447775962687488L;
    static final long SWJQTSR = 1361447775962687489L;

    private long org;
    private DynamicObject unit;
    private DynamicObject bt1;
    private DynamicObject sub1;
    private DynamicObject sub2;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        bt1 = save("tdm_building_type", "number", "BT1");
        sub1 = save("tcret_tdzzs_fclxzm", "number", "S1");
        sub2 = save("tcret_tdzzs_fclxzm", "number", "S2");
        unit = create("tdm_tdzzs_clearing_unit", "org", org, "number", "U1", "name", "Unit one", "address", "Road 1");
        // The asserts expect rows in this entry order: sub1's entry first, sub2's second.
        addPrepay(unit, sub1, "0.02");
        addPrepay(unit, sub2, "0.03");
        SaveServiceHelper.save(new DynamicObject[]{unit});
        // the income source: two rows in the period, one after it
        DynamicObject table = create("tctb_custom_datasource", "name", "tdm_sale_income");
        // orgstate and datastate flag the columns that filter rows to the org and the period; only
        // the 654 and 436 rows fall within 2024-01-01 to 2024-03-31, not the 999 on 2024-04-01.
        DynamicObject f1 = table.getDynamicObjectCollection("entryentity").addNew();
        f1.set("fieldname", "org");
        f1.set("orgstate", "true");
        DynamicObject f2 = table.getDynamicObjectCollection("entryentity").addNew();
        f2.set("fieldname", "bizdate");
        f2.set("datastate", "true");
        SaveServiceHelper.save(new DynamicObject[]{table});
        save("tdm_sale_income", "org", org, "bizdate", DateUtils.stringToDate("2024-01-10"), "amount", new BigDecimal("654"));
        save("tdm_sale_income", "org", org, "bizdate", DateUtils.stringToDate("2024-03-31"), "amount", new BigDecimal("436"));
        save("tdm_sale_income", "org", org, "bizdate", DateUtils.stringToDate("2024-04-01"), "amount", new BigDecimal("999"));
        DynamicObject amountField = save("tctb_datasource_field", "fieldname", "amount", "fieldsubname", "tdm_sale_income");
        // a general rule of the unit (sub type 1) and a public rule shared to sub type 2 by a plan
        rule(unit.getLong("id"), sub1, HBSR, table, amountField);
        // yjxm 0 and no sub type leave this rule unbound; only the plan below brings it to the
        // unit's sub type S2.
        long shared = rule(0L, null, SWJQTSR, table, amountField);
        // One planentity row ties the org, the unit, sub type S2 and the shared rule together.
        DynamicObject bill = create("tcret_tdzzs_edit_share", "org", org);
        DynamicObject plan = bill.getDynamicObjectCollection("planentity").addNew();
        plan.getDynamicObjectCollection("orgentity").addNew().set("orgid", org);
        plan.getDynamicObjectCollection("prepayentity").addNew().set("prepayid", unit.getLong("id"));
        plan.getDynamicObjectCollection("fclxzmentity").addNew().set("fclxzmid", sub2.getLong("id"));
        plan.getDynamicObjectCollection("ruleentity").addNew().set("ruleid", shared);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private void addPrepay(DynamicObject u, DynamicObject sub, String rate) {
        DynamicObject row = u.getDynamicObjectCollection("prepaymentinfo").addNew();
        row.set("buildingtype", bt1);
        row.set("subbuildingtype", sub);
        row.set("prelevyrate", new BigDecimal(rate));
    }

    /**
     * Builds an enabled rule with one setting on amount, datatype jsflqs, vatrate 0.09 and
     * datadirection 1, so the period income is (654+436)/1.09 = 1000.00.
     */
    private long rule(long yjxm, DynamicObject sub, long incomeType, DynamicObject table, DynamicObject amountField) {
        DynamicObject rule = create("tcret_lvat_rule", "enable", "1", "yjxm", yjxm, "buildingtype", bt1,
                "subbuildingtype", sub, "incometype", incomeType, "name", "R" + incomeType);
        DynamicObject setting = rule.getDynamicObjectCollection("entryentity").addNew();
        setting.set("table", table);
        setting.set("amountfield", amountField);
        setting.set("datatype", "jsflqs");
        setting.set("vatrate", new BigDecimal("0.09"));
        setting.set("datadirection", "1");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule.getLong("id");
    }

    /**
     * Declare data keys are prefixed with the detail entity name and #, so field hbsr is read as
     * tcret_tdzzssy_mx#hbsr.
     */
    private static BigDecimal amount(Map<?, ?> row, String field) {
        return new BigDecimal(String.valueOf(row.get("tcret_tdzzssy_mx#" + field)));
    }

    @Test
    public void prepaymentDeclarationCollectsIncomePerBuildingType() {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(org);
        request.setTemplateType("latyj");
        request.setSkssqq("2024-01-01");
        request.setSkssqz("2024-03-31");
        request.addBusinessValue("taxsourceid", unit.getString("id"));
        // The request travels as JSON to generateSbb, the declaration framework's entry point.
        DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeclareService", "generateSbb", SerializationUtils.toJsonString(request));

        List<DynamicObject> details = MemStore.all("tcret_tdzzs_yj_det_tp");
        assertEquals(2, details.size());
        // The details point at the declaration header created in tcvat_nsrxx.
        assertEquals(MemStore.all("tcvat_nsrxx").get(0).getLong("id"), details.get(0).getLong("sbbid"));
        List<Map<?, ?>> rows = new ArrayList<>();
        for (DynamicObject data : MemStore.all("bdtaxr_declare_data")) {
            rows.add(SerializationUtils.fromJsonString(data.getString("data"), Map.class));
        }
        assertEquals(2, rows.size());
        // Sub type S1 takes the unit's own rule (hbsr 1000.00, swjqtsr 0); sub type S2 takes the
        // shared rule and carries its prepay rate 0.03 as yzl.
        assertEquals(sub1.getLong("id"), amount(rows.get(0), "subbuildingtype").longValue());
        assertEquals(0, new BigDecimal("1000.00").compareTo(amount(rows.get(0), "hbsr")));
        assertEquals(0, BigDecimal.ZERO.compareTo(amount(rows.get(0), "swjqtsr")));
        assertEquals(0, new BigDecimal("1000.00").compareTo(amount(rows.get(1), "swjqtsr")));
        assertEquals(0, new BigDecimal("0.03").compareTo(amount(rows.get(1), "yzl")));
    }

    @Test
    public void prepaymentEntryWithoutSubTypeGetsAnEmptyRow() {
        // Loads the stored unit so the third entry is saved next to the two seeded ones.
        DynamicObject stored = MemStore.load("tdm_tdzzs_clearing_unit", unit.getLong("id"));
        addPrepay(stored, null, "0.01");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        // The period and taxsourceid mirror the other test's request; sbbid is given directly as
        // 700.
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setOrgId(String.valueOf(org));
        vo.setStartDate(DateUtils.stringToDate("2024-01-01"));
        vo.setEndDate(DateUtils.stringToDate("2024-03-31"));
        vo.getExtendParams().put("taxsourceid", unit.getString("id"));
        vo.getExtendParams().put("sbbid", 700L);
        List<Map<String, Object>> rows = new TdzzsSyFetchDataPlugin().query(vo);
        assertEquals(3, rows.size());
        // The entry without a sub type still yields a row, with subbuildingtype 0 and no income,
        // while the first row keeps its 1000.00.
        assertEquals(0L, amount(rows.get(2), "subbuildingtype").longValue());
        assertEquals(0, BigDecimal.ZERO.compareTo(amount(rows.get(2), "hbsr")));
        assertEquals(0, new BigDecimal("1000.00").compareTo(amount(rows.get(0), "hbsr")));
    }
}
