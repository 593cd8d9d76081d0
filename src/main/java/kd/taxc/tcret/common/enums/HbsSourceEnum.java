/*
 * Maps a source type option to the entry entity of its TcretTaxSource constant; an unknown or null
 * option matches nothing and gives null.
 */
package kd.taxc.tcret.common.enums;

/**
 * 环境保护税税源类型（税源类型选择对话框的选项）与税源列表
 */
public enum HbsSourceEnum {

    AIR_WATER("hbsaq", TcretTaxSource.HBSAQ),

    SOLID_WASTE("hbsgtaq", TcretTaxSource.HBSGTAQ),

    NOISE("hbszsaq", TcretTaxSource.HBSZSAQ);

    private final String type;
    private final TcretTaxSource taxSource;

    HbsSourceEnum(String type, TcretTaxSource taxSource) {
        this.type = type;
        this.taxSource = taxSource;
    }

    /**
     * 按选项值取税源实体，未知选项返回 null
     */
    public static String getEntityByType(String type) {
        for (HbsSourceEnum value : values()) {
            if (value.type.equals(type)) {
                // The entity name comes from TcretTaxSource.getEntryEntity, not from this enum.
                return value.taxSource.getEntryEntity();
            }
        }
        return null;
    }
}
