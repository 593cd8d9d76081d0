// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.property;

import kd.bos.host.Registry;

/** A combo field; its items come from the registry key {@code combo.<entity>.<field>=value:caption,...}. */
public class ComboProp extends FieldProp {
    private final String entity;

    public ComboProp(String name, String entity) {
        super(name, String.class);
        this.entity = entity;
    }

    /** The registry items of a combo field of a type (entry types fall back to their entity's key). */
    public static String items(String typeName, String field) {
        String v = Registry.get("combo." + typeName + "." + field);
        int i = typeName.indexOf('.');
        if (v == null && i > 0) {
            v = Registry.get("combo." + typeName.substring(0, i) + "." + field);
        }
        return v;
    }

    /** The caption of the item whose value is {@code value}, or null when there is no such item. */
    public String getItemByName(String value) {
        String v = items(entity, getName());
        if (v != null && value != null) {
            for (String pair : v.split(",")) {
                int i = pair.indexOf(':');
                if (i > 0 && pair.substring(0, i).trim().equals(value)) {
                    return pair.substring(i + 1).trim();
                }
            }
        }
        return null;
    }
}
