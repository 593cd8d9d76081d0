// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.chart;

/** One data item of a series: name, value and colour. */
public class ItemValue {
    private final String name;
    private final Object value;
    private final String color;

    public ItemValue(String name, Object value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public Object getValue() {
        return value;
    }
}
