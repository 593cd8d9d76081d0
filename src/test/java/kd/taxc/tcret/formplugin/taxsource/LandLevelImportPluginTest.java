/*
 * Tests the land level import and copy: which imported rows are saved, which are logged as failed,
 * and what copying a record clears. Seed saves one enabled office, TO1, and one disabled office,
 * TO0. Rows are built as JSON bill data and passed to importRows with a logger whose logs are read
 * back afterwards.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;

/** Land levels: copying a record, importing rows. */
public class LandLevelImportPluginTest {

    @Before
    public void seed() {
        MemStore.clear();
        save("bastax_taxorgan", "number", "TO1", "enable", "1");
        save("bastax_taxorgan", "number", "TO0", "enable", "0");
    }

    /**
     * Builds row data with the office number under group and the name R plus the index; a null
     * value leaves the field out.
     */
    static ImportBillData row(int index, String office, String field, String value) {
        JSONObject data = new JSONObject();
        JSONObject group = new JSONObject();
        group.put("number", office);
        data.put("group", group);
        data.put("name", "R" + index);
        if (value != null) {
            data.put(field, value);
        }
        return new ImportBillData(index, data);
    }

    /**
     * Every log is expected to be a failure; their row indexes are collected in log order.
     */
    static List<Integer> failedRows(ImportLogger logger) {
        List<Integer> rows = new ArrayList<>();
        for (ImportLogger.ImportLog log : logger.getLogs()) {
            assertTrue(log.isFailed());
            rows.add(log.getRowIndex());
        }
        return rows;
    }

    static List<String> savedNames(String entity) {
        List<String> names = new ArrayList<>();
        for (DynamicObject o : MemStore.all(entity)) {
            names.add(o.getString("name"));
        }
        return names;
    }

    @Test
    public void importSavesValidRowsAndLogsTheOthers() {
        ImportLogger logger = new ImportLogger();
        // Row 1's 1,000 is read as 1000. Rows 2 to 5 fail: the unknown office TO9, the disabled
        // TO0, the non-number 3a and the negative -1. Row 6's 0 is accepted.
        new LandLevelImportPlugin().importRows("tcret_land_level", Arrays.asList(row(1, "TO1", "taxstandard", "1,000"),
                row(2, "TO9", "taxstandard", "3"), row(3, "TO0", "taxstandard", "3"), row(4, "TO1", "taxstandard", "3a"),
                row(5, "TO1", "taxstandard", "-1"), row(6, "TO1", "taxstandard", "0")), logger);

        assertEquals(Arrays.asList(2, 3, 4, 5), failedRows(logger));
        assertEquals(Arrays.asList("R1", "R6"), savedNames("tcret_land_level"));
        assertEquals("TO1", MemStore.all("tcret_land_level").get(0).getString("group.number"));
        assertEquals(new BigDecimal("1000"), MemStore.all("tcret_land_level").get(0).get("taxstandard"));
    }

    @Test
    public void rowWithBlankOfficeIsLoggedAndTheOthersSaved() {
        ImportBillData noOffice = row(1, "TO1", "taxstandard", "3");
        // Removing group leaves the row with no office at all, which fails only that row.
        noOffice.getData().remove("group");
        ImportLogger logger = new ImportLogger();
        new LandLevelImportPlugin().importRows("tcret_land_level", Arrays.asList(noOffice, row(2, "TO1", "taxstandard", "3")), logger);

        assertEquals(Arrays.asList(1), failedRows(logger));
        assertEquals(Arrays.asList("R2"), savedNames("tcret_land_level"));
    }

    @Test
    public void copyClearsLevelAndStandard() {
        long id = save("tcret_land_level", "name", "Zone A", "landlevel", "1", "taxstandard", 12).getLong("id");
        BillShowParameter param = new BillShowParameter();
        param.setFormId("tcret_land_level");
        param.setPkId(id);
        FormView view = FormHost.open(param);

        // Copy keeps the name, clears landlevel and taxstandard, and stores nothing new, as the
        // single stored record shows.
        view.invokeOperation("copy");

        assertEquals("Zone A", view.getModel().getValue("name"));
        assertNull(view.getModel().getValue("landlevel"));
        assertNull(view.getModel().getValue("taxstandard"));
        assertEquals(1, MemStore.all("tcret_land_level").size());
    }
}
