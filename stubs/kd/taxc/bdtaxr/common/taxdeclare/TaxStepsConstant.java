// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.LinkedHashMap;
import java.util.Map;

/** The steps of the declaration wizards. */
public class TaxStepsConstant {
    /** The property and behaviour tax wizard: step number ("1", "2") to its page. */
    public static Map<String, DeclarePageType> getPbt() {
        Map<String, DeclarePageType> steps = new LinkedHashMap<>();
        steps.put("1", DeclarePageType.PBT_PAGE1);
        steps.put("2", DeclarePageType.PBT_PAGE2);
        return steps;
    }
}
