// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.enums;

/** Land VAT declaration templates: declare type and the form of its declaration page. */
public enum TemplateEnum {
    LATYJ("latyj", "tcret_tdzzs_yjsyxx"),
    LATWP("latwp", "tdm_tdzzs_wpxsswdj"),
    LATQS("latqs", "tcret_tdzzs_qssyxx");

    private final String declareType;
    private final String declarePage;

    TemplateEnum(String declareType, String declarePage) {
        this.declareType = declareType;
        this.declarePage = declarePage;
    }

    public String getDeclarePage() {
        return declarePage;
    }

    /** The template of the declare type, or null. */
    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum e : values()) {
            if (e.declareType.equals(declareType)) {
                return e;
            }
        }
        return null;
    }
}
