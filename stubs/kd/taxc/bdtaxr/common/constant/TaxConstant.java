// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The periodic tax limits (period codes), shortest first. */
public class TaxConstant {
    public static final List<String> TAX_LIMITS = Collections.unmodifiableList(Arrays.asList("month", "season", "halfyear", "year"));
}
