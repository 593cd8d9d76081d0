// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

/** Select lists built from an entity's metadata, and grid cell styling. */
public class MetadataUtil {

    /** "id" and every field of the entity's header, comma separated. */
    public static String getAllFieldToQuery(String entity) {
        return String.join(",", fields(entity, false));
    }

    /** "id", the header fields, and for each entry its id and fields as "entry.field". */
    public static String getAllSubFieldString(String entity) {
        return String.join(",", fields(entity, true));
    }

    private static Set<String> fields(String entity, boolean withEntries) {
        Set<String> out = new LinkedHashSet<>();
        out.add("id");
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (p.getPropertyType() != DynamicObjectCollection.class) {
                out.add(p.getName());
            } else if (withEntries) {
                out.add(p.getName() + ".id");
                for (IDataEntityProperty sub : EntityMetadataCache.getDataEntityType(entity + "." + p.getName()).getProperties()) {
                    if (sub.getPropertyType() != DynamicObjectCollection.class) {
                        out.add(p.getName() + "." + sub.getName());
                    }
                }
            }
        }
        return out;
    }

    /** Gives the cell (row, field) of the entry grid the background colour. */
    public static void setCellColor(Control grid, int row, String field, String color) {
        CellStyle style = new CellStyle();
        style.setRow(row);
        style.setFieldKey(field);
        style.setBackColor(color);
        ((EntryGrid) grid).setCellStyle(new ArrayList<>(Collections.singletonList(style)));
    }
}
