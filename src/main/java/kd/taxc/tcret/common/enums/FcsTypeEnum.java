/*
 * Binds each property and land tax calculation kind to its declare item code, source entity,
 * summary entity, the source field names used for the time limit, acquisition and change dates,
 * and a tax category id. FcsDeclareItemListServiceImpl walks values() in declaration order and
 * uses the key getters as QFilter field names, so renaming a source field means changing the
 * string here. The type codes match those in TcretDraftEnum, so the two enums must stay aligned.
 */
package kd.taxc.tcret.common.enums;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/**
 * 房产税、城镇土地使用税计税类型
 */
public enum FcsTypeEnum {

    /**
     * 房产税从价计征：房产基础信息
     */
    FCS_BY_PRICE("fcscj", "tdm_fcs_basic_info", "tcret_pbt_fcs_price_sum", "taxpaylimit",
            "acquiredate", "changedate", BaseTaxCategory.FCS),

    /**
     * 房产税从租计征：房产出租信息
     */
    FCS_BY_HIRE("fcscz", "tdm_house_rental_info", "tcret_pbt_fcs_hire_sum", "fcsbyhirelimit",
            "contractstart", "contractend", BaseTaxCategory.FCS),

    /**
     * 城镇土地使用税：土地基础信息
     */
    TDS("cztdsys", "tdm_tds_basic_info", "tcret_pbt_tds_sum", "taxtimelimit",
            "obtaintime", "changedate", BaseTaxCategory.CZTDSYS);

    /**
     * 税种类型编码（申报项目 taxtype）
     */
    private final String type;

    /**
     * 税源登记实体
     */
    private final String sourceEntity;

    /**
     * 申报明细汇总实体
     */
    private final String entityName;

    /**
     * 税源上纳税期限字段
     */
    private final String taxtimelimitKey;

    /**
     * 税源上取得日期字段
     */
    private final String acquiredateKey;

    /**
     * 税源上变更（终止）日期字段
     */
    private final String changedateKey;

    /**
     * 税种基础资料id
     */
    private final Long taxCategory;

    /**
     * The three key strings are positional, so swapping two arguments silently switches which
     * field a filter reads.
     */
    FcsTypeEnum(String type, String sourceEntity, String entityName, String taxtimelimitKey,
                String acquiredateKey, String changedateKey, Long taxCategory) {
        this.type = type;
        this.sourceEntity = sourceEntity;
        this.entityName = entityName;
        this.taxtimelimitKey = taxtimelimitKey;
        this.acquiredateKey = acquiredateKey;
        this.changedateKey = changedateKey;
        this.taxCategory = taxCategory;
    }

    public String getType() {
        return type;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Compared with equals against a limit code, including the yearly code.
     */
    public String getTaxtimelimitKey() {
        return taxtimelimitKey;
    }

    /**
     * Compared against the period end: strictly before its month's first day, or on or before the
     * end itself for the rental kind.
     */
    public String getAcquiredateKey() {
        return acquiredateKey;
    }

    /**
     * A record passes when this date is on or after the period start or is null.
     */
    public String getChangedateKey() {
        return changedateKey;
    }

    /**
     * The two property tax constants share one category id, so it does not identify a single
     * constant.
     */
    public Long getTaxCategory() {
        return taxCategory;
    }

    /**
     * 按税种类型编码取枚举，未知编码返回 null
     */
    public static FcsTypeEnum getByTaxType(String taxType) {
        // A linear scan; a null or unknown code matches nothing and gives null.
        for (FcsTypeEnum value : values()) {
            if (value.type.equals(taxType)) {
                return value;
            }
        }
        return null;
    }
}
