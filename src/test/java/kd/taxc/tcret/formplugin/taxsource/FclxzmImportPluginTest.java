/*
 * Feeds rows to FclxzmImportPlugin.importRows for tcret_fclxzm and checks which row indexes are
 * logged as failures and which rows are saved. It uses the failedRows, savedNames and row helpers
 * of LandLevelImportPluginTest. A row is expected to pass only when its house type is listed in
 * the LVAT-fclx-001 definition, its tax office exists and is enabled, and its ratio parses to a
 * value from 0 to 1 inclusive.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.formplugin.taxsource.LandLevelImportPluginTest.failedRows;
import static kd.taxc.tcret.formplugin.taxsource.LandLevelImportPluginTest.savedNames;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** House type table import: unknown house types, tax offices and ratios out of 0..1 are left out. */
public class FclxzmImportPluginTest {

    /**
     * Builds the base row with the given office and ratio and a fixed yzl argument, then adds the
     * house type number as a JSON object under fclxmc.
     */
    private static ImportBillData row(int index, String houseType, String office, String ratio) {
        ImportBillData row = LandLevelImportPluginTest.row(index, office, "yzl", ratio);
        JSONObject type = new JSONObject();
        type.put("number", houseType);
        row.getData().put("fclxmc", type);
        return row;
    }

    @Test
    public void importSavesValidRowsAndLogsTheOthers() {
        MemStore.clear();
        save("bastax_taxorgan", "number", "TO1", "enable", "1");
        save("bastax_taxorgan", "number", "TO0", "enable", "0");
        // Only F1 is listed in the definition. F2 exists as a tcret_fclx record but is still
        // refused.
        DynamicObject def = create("tpo_tdzzs_bizdef", "number", "LVAT-fclx-001");
        def.getDynamicObjectCollection("entry_detail").addNew().set("subnumber", "F1");
        SaveServiceHelper.save(new DynamicObject[]{def});
        save("tcret_fclx", "number", "F1");
        save("tcret_fclx", "number", "F2");

        ImportLogger logger = new ImportLogger();
        // The expected outcomes are: row 2 fails on F2, row 3 on unknown office TO9, row 4 on
        // disabled TO0, and row 5 on the non-numeric ratio x. Rows 6 and 7 fail on 1.5 and -0.1.
        // Rows 1 and 8 pass, and 8 shows that a ratio of exactly 1 is accepted.
        new FclxzmImportPlugin().importRows("tcret_fclxzm", Arrays.asList(row(1, "F1", "TO1", "0.03"),
                row(2, "F2", "TO1", "0.03"), row(3, "F1", "TO9", "0.03"), row(4, "F1", "TO0", "0.03"),
                row(5, "F1", "TO1", "x"), row(6, "F1", "TO1", "1.5"), row(7, "F1", "TO1", "-0.1"), row(8, "F1", "TO1", "1")), logger);

        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7), failedRows(logger));
        assertEquals(Arrays.asList("R1", "R8"), savedNames("tcret_fclxzm"));
    }

    @Test
    public void rowsWithBlankHouseTypeOrOfficeAreLoggedAndTheOthersSaved() {
        MemStore.clear();
        save("bastax_taxorgan", "number", "TO1", "enable", "1");
        DynamicObject def = create("tpo_tdzzs_bizdef", "number", "LVAT-fclx-001");
        def.getDynamicObjectCollection("entry_detail").addNew().set("subnumber", "F1");
        SaveServiceHelper.save(new DynamicObject[]{def});
        save("tcret_fclx", "number", "F1");
        ImportBillData noType = row(1, "F1", "TO1", "0.03");
        // Removing fclxmc leaves row 1 without a house type. Removing group leaves row 2 without
        // the office, which the test treats as blank.
        noType.getData().remove("fclxmc");
        ImportBillData noOffice = row(2, "F1", "TO1", "0.03");
        noOffice.getData().remove("group");

        ImportLogger logger = new ImportLogger();
        new FclxzmImportPlugin().importRows("tcret_fclxzm", Arrays.asList(noType, noOffice, row(3, "F1", "TO1", "0.03")), logger);

        assertEquals(Arrays.asList(1, 2), failedRows(logger));
        assertEquals(Arrays.asList("R3"), savedNames("tcret_fclxzm"));
    }
}
