// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A chart series: its name, data items and option values (an option map like the chart library's,
 * with an {@code itemStyle} map holding the {@code normal} style). The option map is read with
 * {@code getValues()}, which is not public (callers reach it by reflection).
 */
public class Series {
    private final List<ItemValue> data = new ArrayList<>();
    private final Map<String, Object> values = new HashMap<>();

    public Series(String name) {
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("normal", new HashMap<String, Object>());
        values.put("itemStyle", itemStyle);
        values.put("name", name);
    }

    public void addData(ItemValue item) {
        data.add(item);
    }

    /** Host-side: the data items added. */
    public List<ItemValue> getData() {
        return data;
    }

    Map<String, Object> getValues() {
        return values;
    }
}
