/*
 * Maps each tax-source kind to the entity that holds its source rows. Both stamp-duty kinds share
 * one entity, and TcretTaxTypeEnum reads the stamp-duty values through getEntryEntity.
 */
package kd.taxc.tcret.common.enums;

/**
 * 税源类型及其税源实体
 */
public enum TcretTaxSource {

    /**
     * 印花税按次申报
     */
    YHSAC("tcret_yhs_tax_source_info"),

    /**
     * 印花税按期申报
     */
    YHSAQ("tcret_yhs_tax_source_info"),

    /**
     * 环境保护税大气、水污染物
     */
    HBSAQ("tdm_pollution_air_water"),

    /**
     * 环境保护税固体废物
     */
    HBSGTAQ("tdm_solid_waste_info"),

    /**
     * 环境保护税噪声
     */
    HBSZSAQ("tdm_noise_info");

    private final String entryEntity;

    TcretTaxSource(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public String getEntryEntity() {
        return entryEntity;
    }
}
