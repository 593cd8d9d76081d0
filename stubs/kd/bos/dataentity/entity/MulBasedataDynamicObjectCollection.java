// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The value of a multi-reference field: rows holding the referenced object in {@code fbasedataid}. */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }

    @Override
    DynamicObjectCollection newEmpty(Object owner) {
        return new MulBasedataDynamicObjectCollection(getDynamicObjectType(), owner);
    }
}
