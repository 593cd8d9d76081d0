// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * A pie chart control: keeps its series, title and options (tooltip, legend, title alignment).
 * Host-side: {@link #getSeries()}, {@link #getName()}.
 */
public class PieChart extends Control {
    private final List<PieSeries> series = new ArrayList<>();
    private final Map<String, Object> options = new HashMap<>();
    private LocaleString name;
    private int refreshCount;

    public void clearData() {
        series.clear();
    }

    public PieSeries createSeries(String seriesName) {
        PieSeries s = new PieSeries(seriesName);
        series.add(s);
        return s;
    }

    public void setShowTooltip(boolean show) {
        options.put("showTooltip", show);
    }

    public void addTooltip(String key, String value) {
        submap("tooltip").put(key, value);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        submap("legend").put("x", x.name());
        submap("legend").put("y", y.name());
    }

    public void setLegendPropValue(String key, Object value) {
        submap("legend").put(key, value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setShowTitle(boolean show) {
        options.put("showTitle", show);
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        submap("titleAlign").put("x", x.name());
        submap("titleAlign").put("y", y.name());
    }

    /**
     * This stub only counts the call and nothing reaches a client, whereas the platform's chart
     * sends its series and options to the page when refreshed.
     */
    public void refresh() {
        refreshCount++;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> submap(String key) {
        Object m = options.get(key);
        if (!(m instanceof Map)) {
            m = new HashMap<String, Object>();
            options.put(key, m);
        }
        return (Map<String, Object>) m;
    }

    public List<PieSeries> getSeries() {
        return series;
    }

    public LocaleString getName() {
        return name;
    }
}
