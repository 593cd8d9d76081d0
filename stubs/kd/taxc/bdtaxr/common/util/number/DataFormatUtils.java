// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/** Number display formats. */
public class DataFormatUtils {
    /** The number with thousands separators, keeping its decimals: "1234567.5" gives "1,234,567.5". Blank stays as is. */
    public static String formatMicrometer(String number) {
        if (number == null || number.trim().isEmpty()) {
            return number;
        }
        BigDecimal value = new BigDecimal(number.trim());
        DecimalFormat f = new DecimalFormat("#,##0");
        int scale = Math.max(value.scale(), 0);
        f.setMinimumFractionDigits(scale);
        f.setMaximumFractionDigits(scale);
        return f.format(value);
    }
}
