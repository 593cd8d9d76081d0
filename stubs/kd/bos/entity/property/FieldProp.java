// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field of an entity: name and value class (text when not known). */
public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final Class<?> propertyType;
    private volatile boolean mustInput;

    public FieldProp(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The stand-in has no captions: the display name is the field name. */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType == null ? String.class : propertyType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Whether the value class is known (declared, or learnt from a non-null value). */
    public boolean isKnown() {
        return propertyType != null;
    }
}
