/*
 * Runs the save operation on tcret_pollution_basedata bills through OperationServiceHelper and
 * checks which bills pass and which messages come back. Seed builds a tax office, two orgs with
 * permit numbers and code lists, pollutant category and method items, one pollutant name, and a
 * share plan for org1 on accountorg. bill() starts from a header that passes every header rule,
 * and tests override single fields to break one rule at a time. Refusals are checked by message
 * count and by substring in message order.
 */
package kd.taxc.tcret.opplugin;

import static kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate;
import static kd.taxc.tcret.HbsTestData.item;
import static kd.taxc.tcret.HbsTestData.name;
import static kd.taxc.tcret.HbsTestData.org;
import static kd.taxc.tcret.HbsTestData.row;
import static kd.taxc.tcret.HbsTestData.sharePlan;
import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.dataentity.OperateOption;

public class PollutionBaseDataSaveOpTest {
    static final String BILL = "tcret_pollution_basedata";
    private long office;
    private long org1;
    private long org2;
    private long air;
    private long water;
    private long noise;
    private long solid;
    private long m201;
    private long m206;
    private long so2;

    @Before
    public void seed() {
        // Item and name helpers store into MemStore, so clearing first keeps each test's codes and
        // ids separate.
        MemStore.clear();
        office = save("bastax_taxorgan", "number", "TO1").getLong("id");
        org1 = org("O1", office, "PW-1", "101,102,104");
        org2 = org("O2", office, "PW-2", "102,103");
        water = item("WRWZL", "101");
        air = item("WRWZL", "102");
        noise = item("WRWZL", "103");
        solid = item("WRWZL", "104");
        m201 = item("WRWPFLJSFF", "201");
        m206 = item("WRWPFLJSFF", "206");
        so2 = name("101211101", null);
        // Only org1 gets the share plan on accountorg. That is why org1's saved accountorg
        // survives while org2's is cleared.
        sharePlan(org1, "accountorg");
    }

    private DynamicObject bill(long org, Object... values) {
        // The defaults cover the whole of 2026, from a month start to a month end. accountorg is
        // the bill's own org, and the three bizdimension fields are filled so the save can be seen
        // clearing them.
        DynamicObject bill = create(BILL, "org", org, "billno", "B-" + org, "startdate", stringToDate("2026-01-01"),
                "enddate", stringToDate("2026-12-31"), "accountorg", org, "bizdimensiontype", "t",
                "bizdimensionname", "n", "bizdimensionid", "9");
        // Extra arguments are read as name/value pairs applied after the defaults, so they
        // override them. An odd count would index past the end of the array.
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        return bill;
    }

    private static OperationResult saveOp(DynamicObject... bills) {
        return OperationServiceHelper.executeOperate("save", BILL, bills, OperateOption.create());
    }

    private static List<String> messages(OperationResult r) {
        List<String> out = new ArrayList<>();
        for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
            out.add(info.getMessage());
        }
        return out;
    }

    @Test
    public void validBillsAreSavedWithDimensionsKeptOrClearedByTheSharePlan() {
        DynamicObject b1 = bill(org1);
        row(b1, "wrwlb", air, "wrwmc", so2, "wrwpfljsff", m201);
        DynamicObject b2 = bill(org2);
        row(b2, "wrwlb", air, "wrwmc", so2, "wrwpfljsff", m201);

        OperationResult r = saveOp(b1, b2);
        // The message list is passed as the assertion text so a failure shows why the save was
        // refused.
        assertTrue(messages(r).toString(), r.isSuccess());
        DynamicObject s1 = BusinessDataServiceHelper.loadSingle(b1.getPkValue(), BILL);
        DynamicObject s2 = BusinessDataServiceHelper.loadSingle(b2.getPkValue(), BILL);
        assertEquals(org1, s1.getLong("accountorg.id"));
        // Org1 keeps accountorg but loses bizdimensiontype and bizdimensionid. Org2, which has no
        // share plan, loses accountorg and bizdimensionname but keeps its entry row.
        assertNull(s1.get("bizdimensiontype"));
        assertNull(s1.get("bizdimensionid"));
        assertNull(s2.get("accountorg"));
        assertNull(s2.get("bizdimensionname"));
        assertEquals(1, s2.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void endBeforeStartIsRefusedAndNothingSaved() {
        // An end of 2025-12-31 falls before the 2026-01-01 start. That gives one message, and the
        // store stays empty.
        DynamicObject b = bill(org1, "enddate", stringToDate("2025-12-31"));
        row(b, "wrwlb", air, "wrwmc", so2, "wrwpfljsff", m201);

        OperationResult r = saveOp(b);
        assertFalse(r.isSuccess());
        assertEquals(1, messages(r).size());
        assertTrue(messages(r).get(0).contains("应晚于"));
        assertEquals(0, MemStore.all(BILL).size());
    }

    /**
     * Requires exactly as many messages as fragments, and message i must contain fragment i, so
     * order matters.
     */
    private void assertRefused(DynamicObject b, String... expected) {
        List<String> got = messages(saveOp(b));
        assertEquals(got.toString(), expected.length, got.size());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(got.get(i), got.get(i).contains(expected[i]));
        }
    }

    @Test
    public void headerRulesRefuseTheirCases() {
        // Longitude 181, latitude 91, minute 61 and second 60.5 are each out of range, giving four
        // messages in this order.
        assertRefused(bill(org1, "jingdu", 181, "weidu", 91, "jingdufen", 61, "weidumiao", new BigDecimal("60.5")),
                "经度-度", "纬度-度", "经度-分or纬度-分", "经度-秒or纬度-秒");
        // A start of 2026-01-02 is not the first of a month and an end of 2026-12-30 is not a
        // month end, so two messages come back.
        assertRefused(bill(org1, "startdate", stringToDate("2026-01-02"), "enddate", stringToDate("2026-12-30")),
                "月初", "月末");
        // A permit numbered PW-9 does not match org1's PW-1 and is refused, while PW-1 itself
        // saves.
        assertRefused(bill(org1, "pwxkznum", create("tctb_pwxkz", "number", "PW-9")), "排污许可证编号");
        assertTrue(saveOp(bill(org1, "pwxkznum", create("tctb_pwxkz", "number", "PW-1"))).isSuccess());
        long lone = save("bos_org", "number", "O3").getLong("id");
        DynamicObject wrong = bill(org1);
        row(wrong, "wrwlb", item("WRWZL", "105"), "wrwmc", so2, "wrwpfljsff", m201);
        // Two bills are saved in one call, one for an org with no setup and one with category code
        // 105. Each yields one message, and the lone org's comes first.
        List<String> got = messages(saveOp(bill(lone), wrong));
        assertEquals(got.toString(), 2, got.size());
        assertTrue(got.get(0), got.get(0).contains("未审核或不可用"));
        assertTrue(got.get(1), got.get(1).contains("105"));
    }

    @Test
    public void entryRulesRefuseTheirCases() {
        long wrong = item("WRWZL", "105");
        long kind305 = item("SWRWZL", "305");
        long ph = name("101212301", null);
        // This name has a parent name, passed as the second argument, so it can be checked against
        // the parent it is paired with.
        long sub = name("10121230101", name("101212302", null));
        long noiseName = name("408", null);
        DynamicObject b = bill(org1);
        row(b, "wrwlb", wrong, "wrwmc", so2, "wrwpfljsff", m201);
        assertRefused(b, "非法的污染物类别编码：105");
        b = bill(org1);
        row(b, "wrwlb", noise, "wrwmc", noiseName, "wrwpfljsff", m201);
        assertRefused(b, "税种卡片未包含item-103");
        b = bill(org1);
        row(b, "wrwlb", water, "swrwzl", kind305, "wrwmc", so2, "wrwpfljsff", m201);
        assertRefused(b, "非法的水污染物种类编码：305");
        b = bill(org1);
        row(b, "wrwlb", air, "wrwmc", ph, "wrwpfljsff", m206);
        // An air row with a non-air name and method 206 breaks three entry rules at once, and they
        // are reported in this order.
        assertRefused(b, "不属于大气污染物", "只有104固体废物", "不能为空");
        b = bill(org1);
        row(b, "wrwlb", solid, "wrwmc", so2, "wrwpfljsff", m201, "zszm", sub);
        assertRefused(b, "不属于固体废物", "计算方法编码为206", "对应关系错误");
        b = bill(org2);
        row(b, "wrwlb", noise, "wrwmc", noiseName, "wrwpfljsff", m201);
        row(b, "wrwlb", air, "wrwmc", so2, "wrwpfljsff", m201);
        // Org2's list holds 102 and 103, so both rows pass on category. Only the rule against a
        // noise row sharing a bill with other pollutants refuses them.
        assertRefused(b, "不能与其他污染物共用");
    }
}
