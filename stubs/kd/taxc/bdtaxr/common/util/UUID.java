// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util;

/** Random unique texts for batch and serial numbers. */
public class UUID {
    /** A random UUID as 32 hex digits. */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
