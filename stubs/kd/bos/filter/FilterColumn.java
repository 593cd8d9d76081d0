// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A column of a list's filter panel: the field it filters and its default values. */
public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        if (value != null) {
            defaultValues.add(value);
        }
    }

    public void setDefaultValues(Object... values) {
        defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
