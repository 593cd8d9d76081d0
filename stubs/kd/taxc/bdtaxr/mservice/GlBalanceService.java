// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Whether a rule's amount is a period balance (opening or closing) rather than a period amount:
 * the advanced configuration (JSON) names {@code "fetchtype"} "begin" or "end".
 */
public class GlBalanceService {
    /** A balance of the general ledger (gl_balance). */
    public boolean financeBeginEnd(String fieldsubname, String advancedconf) {
        return "gl_balance".equals(fieldsubname) && isBalance(advancedconf);
    }

    /** A balance of a tax data table (tdm_...). */
    public boolean tdmBalanceNew(String fieldsubname, String advancedconf) {
        return fieldsubname != null && fieldsubname.startsWith("tdm_") && isBalance(advancedconf);
    }

    private static boolean isBalance(String advancedconf) {
        return fetchType(advancedconf) != null;
    }

    /** "begin" (opening balance), "end" (closing balance) or null (an amount of the period). */
    static String fetchType(String advancedconf) {
        if (advancedconf == null || advancedconf.trim().isEmpty()) {
            return null;
        }
        Object parsed = JSON.parse(advancedconf);
        String type = parsed instanceof JSONObject ? ((JSONObject) parsed).getString("fetchtype") : null;
        return "begin".equals(type) || "end".equals(type) ? type : null;
    }
}
