// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

/** Declaration template types (tcvat_nsrxx.type): their groups and names. */
public class TemplateTypeConstant {
    private static final Map<String, String[]> TYPE_MAP = new HashMap<>();
    private static final Map<String, String> NSR_TYPE_MAP = new HashMap<>();

    static {
        TYPE_MAP.put("lat", new String[]{"latyj", "latwp", "latqs"});
        TYPE_MAP.put("ccxws", new String[]{"ccxws"});
        NSR_TYPE_MAP.put("ccxws", "\u8d22\u4ea7\u548c\u884c\u4e3a\u7a0e");
        NSR_TYPE_MAP.put("latyj", "\u571f\u5730\u589e\u503c\u7a0e\u9884\u7f34");
        NSR_TYPE_MAP.put("latwp", "\u571f\u5730\u589e\u503c\u7a0e\u5c3e\u76d8");
        NSR_TYPE_MAP.put("latqs", "\u571f\u5730\u589e\u503c\u7a0e\u6e05\u7b97");
    }

    /** Group code to the template types of the group (a copy). */
    public static Map<String, String[]> getTypeMap() {
        Map<String, String[]> copy = new HashMap<>();
        TYPE_MAP.forEach((k, v) -> copy.put(k, v.clone()));
        return copy;
    }

    /** Template type to its name. */
    public static Map<String, String> getNsrtypemap() {
        return new HashMap<>(NSR_TYPE_MAP);
    }
}
