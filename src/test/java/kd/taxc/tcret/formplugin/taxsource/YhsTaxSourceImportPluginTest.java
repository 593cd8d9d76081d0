/*
 * Hands single spreadsheet records straight to YhsTaxSourceImportPlugin.importData, the way the
 * platform calls it, and reads the ImportLog list it fills. In every case here the returned list
 * is empty, so no record is passed on for saving. The tests tell the reasons apart by the number
 * of log entries and by their text. The fixture is built only for the records it stores.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.taxc.tcret.YhsTaxSourceFixture;

/** The import plug-in as the platform calls it: once per spreadsheet record, before the record is saved. */
public class YhsTaxSourceImportPluginTest {
    /**
     * Holds the messages of the latest importRow call only, because each call replaces the list.
     */
    private List<ImportLog> logs;

    @Before
    public void seed() {
        new YhsTaxSourceFixture("season");
    }

    private static JSONObject ref(String number) {
        JSONObject o = new JSONObject();
        o.put("number", number);
        return o;
    }

    /**
     * A record complete enough for the field checks. Org and tax item are references by number, as
     * an import sheet gives them, and dates and amounts are strings.
     */
    private static Map<String, Object> row(String org) {
        Map<String, Object> data = new HashMap<>();
        data.put("org", ref(org));
        data.put("taxitem", ref("01001"));
        data.put("declaretype", "aqsb");
        data.put("vouchernum", "1");
        data.put("skssqq", "2026-01-01");
        data.put("skssqz", "2026-03-31");
        data.put("calctaxamount", "1000");
        return data;
    }

    /** One record with its own messages (kept in logs). */
    private List<Object> importRow(Map<String, Object> data) {
        logs = new ArrayList<>();
        return new YhsTaxSourceImportPlugin().importData(data, new HashMap<>(), logs);
    }

    @Test
    public void aCompleteRowStopsAtTheLicenceCheck() {
        Map<String, Object> data = row("O1");
        assertTrue(importRow(data).isEmpty());
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).getMessage(), logs.get(0).getMessage().startsWith("O1"));
        // The record is rejected before any field is filled in, so datasource is never written
        // into it.
        assertEquals(null, data.get("datasource"));
    }

    @Test
    public void missingFieldsAreReportedTogether() {
        Map<String, Object> data = row("O1");
        data.remove("declaretype");
        data.remove("vouchernum");
        data.remove("skssqz");
        assertTrue(importRow(data).isEmpty());
        // Three removed fields give three log entries, because the checks collect every missing
        // field instead of stopping at the first.
        assertEquals(3, logs.size());
    }

    @Test
    public void anUnknownOrgOrAnUnusableTaxMainRecordIsRefused() {
        assertTrue(importRow(row("NOPE")).isEmpty());
        assertTrue(logs.get(0).getMessage(), logs.get(0).getMessage().contains("NOPE"));
        // Index 1 below picks O2 only while the fixture has stored exactly one org before it.
        kd.taxc.tcret.TestData.save("bos_org", "number", "O2");
        kd.taxc.tcret.TestData.save("bastax_taxorg", "org",
                kd.bos.host.MemStore.all("bos_org").get(1).getLong("id"), "istaxpayer", true);
        assertTrue(importRow(row("O2")).isEmpty());
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).getMessage(), logs.get(0).getMessage().contains("not audited"));
    }
}
