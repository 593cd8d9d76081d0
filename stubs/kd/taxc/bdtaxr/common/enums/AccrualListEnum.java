// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/** Accrual categories (draft types) and their base tax category ids. */
public enum AccrualListEnum {
    FCS("fcs", BaseTaxCategory.FCS),
    CZTDSYS("cztdsys", BaseTaxCategory.CZTDSYS),
    YHS("yhs", BaseTaxCategory.YHS),
    CCS("ccs", BaseTaxCategory.CCS),
    HJBHS("hjbhs", BaseTaxCategory.HBS),
    SZYS("szys", BaseTaxCategory.SZYS);

    private final String category;
    private final Long baseTaxId;

    AccrualListEnum(String category, Long baseTaxId) {
        this.category = category;
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }

    /** The constant of the category, or null for an unknown or null category. */
    public static AccrualListEnum valueOfCateGory(String category) {
        for (AccrualListEnum e : values()) {
            if (e.category.equals(category)) {
                return e;
            }
        }
        return null;
    }

    /** The base tax id of the category, or null for an unknown category. */
    public static Long getBaseTaxIdByCategory(String category) {
        AccrualListEnum e = valueOfCateGory(category);
        return e == null ? null : e.baseTaxId;
    }
}
