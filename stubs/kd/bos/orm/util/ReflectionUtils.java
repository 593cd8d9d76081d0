// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.orm.util;

import java.lang.reflect.Field;

/** Field access by reflection. */
public class ReflectionUtils {
    /** The field of that name declared by the class or a superclass, or null. */
    public static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    public static Object getField(Field field, Object target) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
