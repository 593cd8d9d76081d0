// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

/** Empty checks: null, an empty text, collection, map or array (as the platform's ObjectUtils). */
public class EmptyCheckUtils {
    public static boolean isEmpty(Object o) {
        return ObjectUtils.isEmpty(o);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
