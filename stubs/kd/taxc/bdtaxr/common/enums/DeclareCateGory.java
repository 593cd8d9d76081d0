// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.enums;

/** Declaration categories (sbbcategory). */
public enum DeclareCateGory {
    CCXWS("ccxws");

    private final String category;

    DeclareCateGory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
