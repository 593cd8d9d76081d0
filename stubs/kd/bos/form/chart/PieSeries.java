// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.Map;

/** A pie series: data items, the normal item style and the inner/outer radius. */
public class PieSeries extends Series {
    public PieSeries(String name) {
        super(name);
        getValues().put("type", "pie");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getItemNormalStyle() {
        return (Map<String, Object>) ((Map<String, Object>) getValues().get("itemStyle")).get("normal");
    }

    public void setRadius(String inner, String outer) {
        getValues().put("radius", Arrays.asList(inner, outer));
    }
}
