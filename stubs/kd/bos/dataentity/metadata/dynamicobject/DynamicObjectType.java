// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Registry;

/**
 * The type of a DynamicObject: its name is the entity number (entry rows: {@code <entity>.<entry>}).
 * Properties come from the registry ({@code entity.<name>.props}, declared by EntityMetadataCache) and are also
 * learnt from the values set on objects of the type, so a type knows every property its objects use.
 */
public class DynamicObjectType {
    private final String name;
    private final Map<String, IDataEntityProperty> props = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The entity number this type belongs to (the part before the first dot). */
    private String getRootName() {
        int i = name.indexOf('.');
        return i < 0 ? name : name.substring(0, i);
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(props.values());
        return c;
    }

    public synchronized IDataEntityProperty getProperty(String propName) {
        return props.get(propName);
    }

    /** The property of this type or, failing that, of one of its entries (entries known so far). */
    public IDataEntityProperty findProperty(String propName) {
        IDataEntityProperty p = getProperty(propName);
        for (IDataEntityProperty e : getProperties()) {
            if (p != null) {
                break;
            }
            if (e.getPropertyType() == DynamicObjectCollection.class) {
                p = kd.bos.entity.EntityMetadataCache.getDataEntityType(name + "." + e.getName()).findProperty(propName);
            }
        }
        return p;
    }

    /** Registry key of this type, e.g. {@code entity.<name>.<what>}, falling back to the root entity's. */
    private String registry(String what) {
        String v = Registry.get("entity." + name + "." + what);
        if (v == null && !name.equals(getRootName())) {
            v = Registry.get("entity." + getRootName() + "." + what);
        }
        return v;
    }

    /** The entity referenced by a field, from {@code entity.<name>.refs}, or null. */
    public String getRefEntity(String field) {
        String refs = registry("refs");
        if (refs != null) {
            for (String pair : refs.split(",")) {
                String[] kv = pair.trim().split(":");
                if (kv.length == 2 && kv[0].trim().equals(field)) {
                    return kv[1].trim();
                }
            }
        }
        return null;
    }

    /** Declares a property with an explicit kind (registry spelling: text, decimal, date, long, int, boolean, combo, basedata, entry). */
    public synchronized void declare(String propName, String kind) {
        props.put(propName, create(propName, kind != null ? kind : kindOf(propName, null)));
    }

    /** Learns a property from a value set on an object of this type (used by DynamicObject.set). */
    public synchronized void learn(String propName, Object value) {
        IDataEntityProperty p = props.get(propName);
        if (p != null && (value == null || !(p instanceof FieldProp) || ((FieldProp) p).isKnown())) {
            return;
        }
        IDataEntityProperty q = create(propName, kindOf(propName, value));
        if (p != null) {
            ((FieldProp) q).setMustInput(((FieldProp) p).isMustInput());
        }
        props.put(propName, q);
    }

    /** The plain kinds and their value classes (date, combo and basedata have their own property classes). */
    private static final Object[][] PLAIN_KINDS = {{"entry", DynamicObjectCollection.class}, {"date", Date.class},
            {"decimal", BigDecimal.class}, {"long", Long.class}, {"int", Integer.class}, {"boolean", Boolean.class},
            {"text", String.class}};

    private String kindOf(String propName, Object value) {
        if (ComboProp.items(name, propName) != null) {
            return "combo";
        }
        if (getRefEntity(propName) != null || value instanceof DynamicObject) {
            return "basedata";
        }
        for (Object[] kind : PLAIN_KINDS) {
            if (((Class<?>) kind[1]).isInstance(value)) {
                return (String) kind[0];
            }
        }
        return value == null ? null : "text";
    }

    private IDataEntityProperty create(String propName, String kind) {
        String k = kind == null ? "" : kind.toLowerCase();
        if (k.equals("date")) {
            return new DateProp(propName);
        } else if (k.equals("combo")) {
            return new ComboProp(propName, name);
        } else if (k.equals("basedata")) {
            return new BasedataProp(propName, getRefEntity(propName));
        }
        for (Object[] plain : PLAIN_KINDS) {
            if (plain[0].equals(k)) {
                return new FieldProp(propName, (Class<?>) plain[1]);
            }
        }
        return new FieldProp(propName, null);
    }

    @Override
    public String toString() {
        return name;
    }
}
