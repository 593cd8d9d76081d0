// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/** A reference (base data) field; the referenced entity comes from {@code entity.<e>.refs}. */
public class BasedataProp extends FieldProp {
    private final String refEntity;

    public BasedataProp(String name, String refEntity) {
        super(name, DynamicObject.class);
        this.refEntity = refEntity;
    }

    /** The type of the referenced records. */
    public Object getComplexType(Object dataEntity) {
        String e = refEntity;
        if (e == null && dataEntity instanceof DynamicObject) {
            Object v = ((DynamicObject) dataEntity).get(getName());
            if (v instanceof DynamicObject) {
                e = ((DynamicObject) v).getDataEntityType().getName();
            }
        }
        return e == null ? null : EntityMetadataCache.getDataEntityType(e);
    }
}
