// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.entity.DynamicObject;

/** Reads of a tax org record (bastax_taxorg) and the org it belongs to. */
public class TaxOrgUtil {
    /** The unified social credit code: the tax org's own, else its org's. */
    public static String getUnifiedsocialcode(DynamicObject taxOrg) {
        return read(taxOrg, "unifiedsocialcode");
    }

    /** The taxpayer name: the tax org's own, else its org's name. */
    public static String getTaxpayer(DynamicObject taxOrg) {
        String taxpayer = read(taxOrg, "taxpayer");
        return taxpayer != null ? taxpayer : read(taxOrg, "name");
    }

    private static String read(DynamicObject taxOrg, String field) {
        if (taxOrg == null) {
            return null;
        }
        String own = taxOrg.getString(field);
        if (own != null && !own.isEmpty()) {
            return own;
        }
        DynamicObject org = taxOrg.getDynamicObject("org");
        String fromOrg = org == null ? null : org.getString(field);
        return fromOrg == null || fromOrg.isEmpty() ? null : fromOrg;
    }
}
