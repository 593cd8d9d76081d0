// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity's type (main entity or entry). */
public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** This entity and its entries (entries known so far: declared in the registry or used), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p.getPropertyType() == kd.bos.dataentity.entity.DynamicObjectCollection.class) {
                all.put(p.getName(), EntityMetadataCache.getDataEntityType(getName() + "." + p.getName()));
            }
        }
        return all;
    }

    /** The fields of the entity and of its entries (entries known so far), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p.getPropertyType() == kd.bos.dataentity.entity.DynamicObjectCollection.class) {
                EntityType entry = EntityMetadataCache.getDataEntityType(getName() + "." + p.getName());
                for (Map.Entry<String, IDataEntityProperty> e : entry.getAllFields().entrySet()) {
                    all.putIfAbsent(e.getKey(), e.getValue());
                }
            } else {
                all.put(p.getName(), p);
            }
        }
        return all;
    }
}
