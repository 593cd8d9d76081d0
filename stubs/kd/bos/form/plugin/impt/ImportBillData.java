// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One imported record: its spreadsheet row index and its values (field key to value; a reference is a JSON object with {@code number} or {@code id}). */
public class ImportBillData {
    private final int startIndex;
    private final JSONObject data;

    public ImportBillData(int startIndex, JSONObject data) {
        this.startIndex = startIndex;
        this.data = data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public JSONObject getData() {
        return data;
    }
}
