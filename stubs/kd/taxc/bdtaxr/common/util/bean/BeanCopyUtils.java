// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util.bean;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Copies of data objects between entities of the same shape. */
public class BeanCopyUtils {
    /**
     * Copies every value of the source into the target, the id included. Entry rows are copied into
     * new rows of the target's entry of the same name; references are shared.
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    copyDynamicObject(row, rows.addNew());
                }
            } else {
                target.set(e.getKey(), v);
            }
        }
    }
}
