// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/** Emptiness of collections and maps. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
