// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** A property of an entity type: name, caption, value class, and access on an object. */
public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    Class<?> getPropertyType();
}
