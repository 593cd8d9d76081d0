/*
 * Maps the three land appreciation tax declaration types to the template type used when querying
 * taxpayer info. valueOfTaxType scans the constants by exact code and returns null for any other
 * tax type.
 */
package kd.taxc.tcret.common.enums;

/**
 * 土地增值税申报项目与纳税人信息（tcvat_nsrxx）的查询类型
 */
public enum TdzzsSourceEnum {

    /**
     * 尾盘销售
     */
    TDZZS("tdzzs", "latwp"),

    /**
     * 预缴
     */
    TDZZSYJ("tdzzsyj", "latyj"),

    /**
     * 清算
     */
    TDZZSQS("tdzzsqs", "latqs");

    private final String taxType;
    private final String templateType;

    TdzzsSourceEnum(String taxType, String templateType) {
        this.taxType = taxType;
        this.templateType = templateType;
    }

    public String getTemplateType() {
        return templateType;
    }

    /**
     * 按申报项目税种取枚举，非土地增值税返回 null
     */
    public static TdzzsSourceEnum valueOfTaxType(String taxType) {
        for (TdzzsSourceEnum value : values()) {
            if (value.taxType.equals(taxType)) {
                return value;
            }
        }
        return null;
    }
}
