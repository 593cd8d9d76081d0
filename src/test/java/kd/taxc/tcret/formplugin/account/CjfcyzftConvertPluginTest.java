/*
 * Tests how apportionment bills (tcret_cjfcyzft_info) are pushed into the change entries
 * (bgentryentity) of their property ledgers by three list operations: nextperiod, currentperiod
 * and monthbymonth. Each test saves ledgers and bills through ledger and bill, then selects the
 * bills in the list and runs an operation through run. When a ledger already has a change entry on
 * a date the push would write, the list raises a confirm that names the bill, and the answer
 * decides whether that entry is overwritten. After each push a prompt form lists the bills, and
 * prompt reads its text.
 */
package kd.taxc.tcret.formplugin.account;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Pushing the apportionment bills into the change entries of their property ledgers. */
public class CjfcyzftConvertPluginTest {

    /**
     * Set by seed; every ledger and bill below belongs to this org and, unless another is given,
     * to this tax office.
     */
    private long org;
    private long office;

    private static Date d(String s) {
        return DateUtils.stringToDate(s);
    }

    /**
     * Saves a ledger acquired on the given date with house value 800, equipment value 200 and
     * value 1000. A non-null bgdate adds one change entry of type fcyz with remark "old", which is
     * the case that later needs a confirm.
     */
    private long ledger(String acquired, long officeId, String bgdate) {
        DynamicObject o = create("tdm_fcs_basic_info", "org", org, "number", "FA", "basedatafield", officeId,
                "acquiredate", d(acquired), "housevalue", new BigDecimal("800"), "equipmentvalue", new BigDecimal("200"),
                "value", new BigDecimal("1000"));
        if (bgdate != null) {
            DynamicObject bg = o.getDynamicObjectCollection("bgentryentity").addNew();
            bg.set("bgdate", d(bgdate));
            bg.set("bgtype", "fcyz");
            bg.set("remark", "old");
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getLong("id");
    }

    /**
     * Saves an enabled bill that points at the ledger through "number" and at a tax office through
     * housemanagement, with adjusted value 900, rent value 100 and cjjz value 800.
     */
    private long bill(String billno, long ledger, long officeId, String start, String end) {
        return save("tcret_cjfcyzft_info", "billno", billno, "org", org, "name", "House", "number", ledger,
                "housemanagement", officeId, "startdate", d(start), "enddate", d(end), "enable", "1",
                "adjustedvalue", new BigDecimal("900"), "adjustedrentvalue", new BigDecimal("100"),
                "adjustedcjjzvalue", new BigDecimal("800")).getLong("id");
    }

    /**
     * Loads the ledger again from the store, so the entries read are the saved ones.
     */
    private static DynamicObjectCollection changes(long ledger) {
        return BusinessDataServiceHelper.loadSingle(ledger, "tdm_fcs_basic_info").getDynamicObjectCollection("bgentryentity");
    }

    /**
     * Selects the given bill ids in a new list and invokes the operation; the list is returned so
     * that its confirms and shown views can be checked.
     */
    private static ListView run(String operation, Object... bills) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("tcret_cjfcyzft_info");
        ListView list = (ListView) FormHost.open(param);
        list.getBillList().setSelectedRows(bills);
        list.invokeOperation(operation);
        return list;
    }

    /**
     * The last shown view must be the prompt form, and its text comes from the custom param
     * "prompt".
     */
    private static String prompt(ListView list) {
        FormView prompt = list.getLastShownView();
        assertEquals("tcret_cjfcyzft_prompt", prompt.getFormShowParameter().getFormId());
        return (String) prompt.getFormShowParameter().getCustomParam("prompt");
    }

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1", "name", "Org1").getLong("id");
        office = save("bastax_taxorgan", "number", "T1").getLong("id");
        // Turns on the app parameter assertvalueform for the org used in these tests.
        save("bos_appparameter", "appid", "tcret", "org", org, "assertvalueform", true);
    }

    @Test
    public void nextPeriodPushWritesChangeEntriesAndAsksBeforeOverwriting() {
        long la = ledger("2020-01-01", office, null);
        // lb already has a change entry dated 2024-06-15, inside the June period of its bill, so
        // pushing B-B needs a confirm.
        long lb = ledger("2020-01-01", office, "2024-06-15");
        ListView list = run("nextperiod", bill("B-A", la, office, "2024-06-01", "2024-06-30"),
                bill("B-B", lb, office, "2024-06-01", "2024-06-30"));

        // With no earlier entry, la gets one dated at the period end, 2024-06-30: bgassertvalue
        // 900 and bghireassertvalue 100 come from the bill's adjusted values, and bgvalue 1000
        // comes from the ledger.
        DynamicObject added = changes(la).get(0);
        assertEquals(d("2024-06-30"), added.getDate("bgdate"));
        assertEquals(0, new BigDecimal("900").compareTo(added.getBigDecimal("bgassertvalue")));
        assertEquals(0, new BigDecimal("100").compareTo(added.getBigDecimal("bghireassertvalue")));
        assertEquals(0, new BigDecimal("1000").compareTo(added.getBigDecimal("bgvalue")));
        assertEquals("fcyz,czfcyz", added.getString("bgtype"));
        assertEquals("1", added.getString("datasource"));
        // Only B-B is asked about, and until the confirm is answered its old entry stays as it
        // was.
        assertEquals(1, list.getConfirms().size());
        assertTrue(list.getConfirms().get(0).message.contains("B-B"));
        assertEquals(d("2024-06-15"), changes(lb).get(0).getDate("bgdate"));

        list.answerConfirm(MessageBoxResult.Yes);

        DynamicObjectCollection overwritten = changes(lb);
        // Answering Yes replaces the old entry instead of adding one: there is still one entry,
        // now dated 2024-06-30 with value 900, and its remark still begins with the old text.
        assertEquals(1, overwritten.size());
        assertEquals(d("2024-06-30"), overwritten.get(0).getDate("bgdate"));
        assertEquals(0, new BigDecimal("900").compareTo(overwritten.get(0).getBigDecimal("bgassertvalue")));
        assertTrue(overwritten.get(0).getString("remark").startsWith("old"));
        String text = prompt(list);
        assertTrue(text.contains("B-A") && text.contains("B-B"));
    }

    @Test
    public void currentPeriodRefusesMismatchedHouseAndPeriodOutsideTheLedger() {
        long other = save("bastax_taxorgan", "number", "T2").getLong("id");
        long ok = ledger("2020-01-01", office, null);
        long mismatch = ledger("2020-01-01", office, null);
        long late = ledger("2024-07-01", office, null);
        // B-M names tax office T2 while its ledger has T1, and B-L's ledger was acquired on
        // 2024-07-01, after the bill starts on 2024-06-01.
        ListView list = run("currentperiod", bill("B-OK", ok, office, "2024-06-01", "2024-08-31"),
                bill("B-M", mismatch, other, "2024-06-01", "2024-08-31"), bill("B-L", late, office, "2024-06-01", "2024-08-31"));

        // currentperiod dates the entry on 2024-05-31, the day before the bill starts, not at its
        // end.
        assertEquals(d("2024-05-31"), changes(ok).get(0).getDate("bgdate"));
        assertEquals(0, changes(mismatch).size());
        assertEquals(0, changes(late).size());
        assertEquals(0, list.getConfirms().size());
        // The prompt has six lines, with B-M on the third and B-L on the fifth; the refused bills
        // raise no confirm.
        String[] lines = prompt(list).split("\n");
        assertEquals(6, lines.length);
        assertTrue(lines[2].startsWith("B-M") && lines[4].startsWith("B-L"));
    }

    @Test
    public void monthByMonthSkipsABillWithoutMonthsAndPushesTheRest() {
        // B-E has no month rows, so monthbymonth pushes nothing for it, while B-A with one March
        // row writes one entry.
        long empty = bill("B-E", ledger("2020-01-01", office, null), office, "2024-03-01", "2024-03-31");
        long la = ledger("2020-01-01", office, null);
        DynamicObject b = BusinessDataServiceHelper.loadSingle(bill("B-A", la, office, "2024-03-01", "2024-03-31"), "tcret_cjfcyzft_info");
        DynamicObject row = b.getDynamicObjectCollection("entryentity").addNew();
        row.set("period", d("2024-03-01"));
        row.set("assertvalue", new BigDecimal("1000"));
        row.set("cjjzassertvalue", new BigDecimal("700"));
        SaveServiceHelper.save(new DynamicObject[]{b});
        ListView list = run("monthbymonth", empty, b.getLong("id"));

        assertEquals(1, changes(la).size());
        assertTrue(prompt(list).contains("B-A"));
    }

    @Test
    public void monthByMonthWritesOneEntryPerMonthAndCancelKeepsTheLedger() {
        // la's entry of 2023-12-31 lies before both months, while lb's entry of 2024-03-31 falls
        // on a date the push will write.
        long la = ledger("2020-01-01", office, "2023-12-31");
        long lb = ledger("2020-01-01", office, "2024-03-31");
        long[] bills = {bill("B-A", la, office, "2024-03-01", "2024-04-30"), bill("B-B", lb, office, "2024-03-01", "2024-04-30")};
        for (long id : bills) {
            DynamicObject b = BusinessDataServiceHelper.loadSingle(id, "tcret_cjfcyzft_info");
            for (String[] m : new String[][]{{"2024-03-01", "1000", "700"}, {"2024-04-01", "1000", "600"}}) {
                DynamicObject row = b.getDynamicObjectCollection("entryentity").addNew();
                row.set("period", d(m[0]));
                row.set("assertvalue", new BigDecimal(m[1]));
                row.set("cjjzassertvalue", new BigDecimal(m[2]));
            }
            SaveServiceHelper.save(new DynamicObject[]{b});
        }
        ListView list = run("monthbymonth", bills[0], bills[1]);

        DynamicObjectCollection months = changes(la);
        // Each month row gives one entry dated on the last day of the month before its period:
        // March gives 2024-02-29 and April gives 2024-03-31, so la ends with three entries.
        assertEquals(3, months.size());
        assertEquals(d("2024-02-29"), months.get(1).getDate("bgdate"));
        assertEquals(d("2024-03-31"), months.get(2).getDate("bgdate"));
        // For the April row, the rent value 400 equals assertvalue minus cjjzassertvalue, 1000 -
        // 600.
        assertEquals(0, new BigDecimal("400").compareTo(months.get(2).getBigDecimal("bghireassertvalue")));
        assertEquals(1, list.getConfirms().size());

        // Cancel leaves lb with its single old entry, yet the prompt still names B-B.
        list.answerConfirm(MessageBoxResult.Cancel);

        assertEquals(1, changes(lb).size());
        assertTrue(prompt(list).contains("B-B"));
    }
}
