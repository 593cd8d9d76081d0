/*
 * Tests the import of stamp tax ledger rows through YhsTaxImportPlugin.importRows, which is called
 * directly with rows built as JSON. seed saves the org, two tax offices, tax items 01001 and 02001
 * with a sub item under 02001, and a tax main with a card for item 01001. Each row is saved or
 * logged on its own: a refused row is logged by index with its message, and the other rows of the
 * same import still reach the store. The tests check the fields the plug-in derives, such as tax
 * rate, pay type, taxation and verify rate, and the messages of the rows it refuses.
 */
package kd.taxc.tcret.formplugin.account;

import static kd.taxc.tcret.YhsTestData.card;
import static kd.taxc.tcret.YhsTestData.id;
import static kd.taxc.tcret.YhsTestData.item;
import static kd.taxc.tcret.YhsTestData.taxMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class YhsTaxImportPluginTest {

    private static final String LEDGER = "tcret_yhs_tax_account";

    @Before
    public void seed() {
        MemStore.clear();
        long org = id("bos_org", "number", "O1", "name", "Org 1");
        long office = id("bastax_taxorgan", "number", "TO1", "enable", "1");
        id("bastax_taxorgan", "number", "TO2", "enable", "1");
        // Item 01001 has rate 0.0003 and item 02001 has rate 0.0005; the sub item 0200101 under
        // 02001 carries 0.0003.
        long contract = item("01001", "0.0003");
        long transfer = item("02001", "0.0005");
        id("tpo_tcsd_bizdef_entry", "number", "0200101", "parent", transfer, "value", "0.0003");
        DynamicObject main = taxMain(org, office);
        // A card for 01001 with limit month, declare type aqsb and 0.7, on the tax main of O1 and
        // TO1.
        card(main, contract, "month", "aqsb", "0.7");
    }

    /**
     * Base data is referenced by number, as a JSON object with a single number key.
     */
    private static JSONObject ref(String number) {
        JSONObject o = new JSONObject();
        o.put("number", number);
        return o;
    }

    /**
     * Builds one row for org O1 with voucher number 1; only a per-event row (acsb) gets a voucher
     * date, which is set to its start date.
     */
    private static ImportBillData row(int index, String office, String item, String declaretype, String q, String z, String amount) {
        JSONObject data = new JSONObject();
        data.put("org", ref("O1"));
        data.put("taxoffice", ref(office));
        data.put("taxitem", ref(item));
        data.put("declaretype", declaretype);
        data.put("skssqq", q);
        data.put("skssqz", z);
        data.put("vouchernum", "1");
        data.put("calctaxamount", amount);
        if ("acsb".equals(declaretype)) {
            data.put("voucherdate", q);
        }
        return new ImportBillData(index, data);
    }

    /**
     * The logs hold only the refused rows; saved rows are read back from MemStore.
     */
    private static List<ImportLogger.ImportLog> importRows(ImportBillData... rows) {
        ImportLogger logger = new ImportLogger();
        List<ImportBillData> list = new ArrayList<>();
        for (ImportBillData r : rows) {
            list.add(r);
        }
        new YhsTaxImportPlugin().importRows(LEDGER, list, logger);
        return logger.getLogs();
    }

    @Test
    public void goodRowsAreSavedWithDerivedFieldsAndBadRowIsLogged() {
        ImportBillData transfer = row(2, "TO2", "02001", "acsb", "2024-03-05", "2024-03-05", "500");
        transfer.getData().put("subtaxitem", ref("0200101"));
        // Row 3 fails on the amount "12a", while rows 1 and 2 are still saved.
        List<ImportLogger.ImportLog> logs = importRows(row(1, "TO1", "01001", "aqsb", "2024-03-01", "2024-03-31", "1000"),
                transfer, row(3, "TO1", "01001", "aqsb", "2024-03-01", "2024-03-31", "12a"));

        assertEquals(1, logs.size());
        assertEquals(3, logs.get(0).getRowIndex());
        assertTrue(logs.get(0).isFailed());
        List<DynamicObject> ledgers = MemStore.all(LEDGER);
        assertEquals(2, ledgers.size());
        DynamicObject periodic = ledgers.get(0);
        assertEquals("import", periodic.getString("datasource"));
        // The periodic row takes rate 0.0003 from item 01001 and takes limit month and verify rate
        // 0.7 from the card, with pay type bdjn and taxation hdzs.
        assertEquals(0, new BigDecimal("0.0003").compareTo(periodic.getBigDecimal("taxrate")));
        assertEquals("month", periodic.getString("taxlimit"));
        assertEquals("bdjn", periodic.getString("paytype"));
        assertEquals("hdzs", periodic.getString("taxation"));
        assertEquals(0, new BigDecimal("0.7").compareTo(periodic.getBigDecimal("verifyrate")));
        DynamicObject perEvent = ledgers.get(1);
        // The per-event row takes rate 0.0003 from sub item 0200101, not 0.0005 from item 02001,
        // with pay type ydjn, taxation aqhz and the given office TO2.
        assertEquals(0, new BigDecimal("0.0003").compareTo(perEvent.getBigDecimal("taxrate")));
        assertEquals("ydjn", perEvent.getString("paytype"));
        assertEquals("aqhz", perEvent.getString("taxation"));
        assertEquals("TO2", perEvent.getString("taxoffice.number"));
    }

    @Test
    public void rowChecksLogTheirMessages() {
        ImportBillData mismatch = row(4, "TO1", "01001", "aqsb", "2024-03-01", "2024-03-31", "1");
        mismatch.getData().put("subtaxitem", ref("0200101"));
        ImportBillData noSub = row(5, "TO1", "02001", "acsb", "2024-03-05", "2024-03-05", "1");
        ImportBillData dates = row(6, "TO1", "01001", "acsb", "2023-02-29", "2023-03-01", "0");
        ImportBillData office = row(7, "TO9", "01001", "aqsb", "2024-01-01", "2024-03-31", "1,200.50");
        // Logs come in row order. A sub item not under its item names both numbers, and a
        // per-event 02001 row with no sub item gives one line. Row 6 gives four lines, the unknown
        // office TO9 gives two, and the unknown item 01002 is named.
        List<ImportLogger.ImportLog> logs = importRows(mismatch, noSub, dates, office,
                row(8, "TO1", "01002", "aqsb", "2024-03-01", "2024-03-31", "1"),
                row(9, "TO1", "01001", "acsb", "2024-03-05", "2024-03-05", "1,200.50"));

        assertEquals(5, logs.size());
        assertTrue(logs.get(0).getMessage(), logs.get(0).getMessage().contains("0200101") && logs.get(0).getMessage().contains("01001"));
        assertTrue(logs.get(1).getMessage().split("\n").length == 1);
        assertEquals(4, logs.get(2).getMessage().split("\n").length);
        assertEquals(logs.get(3).getMessage(), 2, logs.get(3).getMessage().split("\n").length);
        assertTrue(logs.get(4).getMessage().contains("01002"));
        assertEquals(1, MemStore.all(LEDGER).size());
        // assertEquals uses BigDecimal.equals, which also compares scale, so "1,200.50" must
        // become exactly 1200.50 with two decimals.
        assertEquals(new BigDecimal("1200.50"), MemStore.all(LEDGER).get(0).get("calctaxamount"));
    }

    @Test
    public void rowWithoutTaxOfficeIsSavedAndPerEventRowWithoutAmountIsLogged() {
        ImportBillData noOffice = row(1, "TO1", "01001", "aqsb", "2024-03-01", "2024-03-31", "1000");
        // A row with no tax office is still saved.
        noOffice.getData().remove("taxoffice");
        List<ImportLogger.ImportLog> logs = importRows(noOffice, row(2, "TO1", "01001", "acsb", "2024-03-05", "2024-03-05", null));

        assertEquals(1, logs.size());
        assertEquals(2, logs.get(0).getRowIndex());
        // The message is checked either by its key or by its translated text, whichever the
        // resource lookup returns.
        assertTrue(logs.get(0).getMessage(), logs.get(0).getMessage().contains("YhsTaxImportPlugin_13") || logs.get(0).getMessage().contains("\u5927\u4e8e0"));
        assertEquals(1, MemStore.all(LEDGER).size());
        assertEquals("bdjn", MemStore.all(LEDGER).get(0).getString("paytype"));
    }

    @Test
    public void rowsThatBrokeTheWholeImportAreLoggedOrSaved() {
        DynamicObject main = MemStore.all("tctb_tax_main").get(0);
        // The tax main loses its tax office before the import.
        main.set("taxoffice", null);
        SaveServiceHelper.save(new DynamicObject[]{main});
        List<ImportLogger.ImportLog> logs = importRows(row(1, "TO1", "01001", "acsb", "2024-03-05", "2024-03-05", "12a"),
                row(2, "TO1", "02001", "acsb", "2022-06-05", "2022-06-05", "500"),
                row(3, "TO1", "01001", "acsb", null, "2024-03-05", "1"),
                row(4, "TO1", "01001", "acsb", "2024-04-31", "2024-04-31", "1"));

        // Rows 1, 3 and 4 are logged, the last being row 4 with the impossible date 2024-04-31;
        // only row 2 is saved.
        assertEquals(3, logs.size());
        assertEquals(4, logs.get(2).getRowIndex());
        assertEquals(1, MemStore.all(LEDGER).size());
        DynamicObject transfer = MemStore.all(LEDGER).get(0);
        // With no sub item, the saved row takes 0.0005 from item 02001, with pay type ydjn.
        assertEquals(0, new BigDecimal("0.0005").compareTo(transfer.getBigDecimal("taxrate")));
        assertEquals("ydjn", transfer.getString("paytype"));
    }
}
