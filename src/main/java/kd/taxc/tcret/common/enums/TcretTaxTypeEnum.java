/*
 * Maps each declaration-item tax type code to a declaration category and a source-list entity, and
 * maps each category to a base tax and a localized name. Every public lookup is a linear scan:
 * tax-type lookups go through valueOfTaxType, and category lookups scan Category directly. Each
 * returns null, or an empty string for getSourceEntity, when nothing matches. Several types share
 * one category, so any of them reaches that category's base tax; for example, fcscj and fcscz both
 * resolve to FCS and its base tax.
 */
package kd.taxc.tcret.common.enums;

import kd.taxc.bdtaxr.common.enums.TaxableListEnum;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * 申报项目税种（tcret_pbt_items.taxtype）：所属申报类别、税种基础资料与税源列表
 */
public enum TcretTaxTypeEnum {

    /**
     * Each constant is (tax type code, category, source entity). The stamp-duty and vehicle/vessel
     * entries take their entity from TcretTaxSource and CcsTypeEnum instead of repeating the
     * string.
     */
    FCSCJ("fcscj", Category.FCS, "tdm_fcs_basic_info"),
    FCSCZ("fcscz", Category.FCS, "tdm_house_rental_info"),
    CZTDSYS("cztdsys", Category.CZTDSYS, "tdm_tds_basic_info"),
    YHSAC("yhsac", Category.YHS, TcretTaxSource.YHSAC.getEntryEntity()),
    YHSAQ("yhsaq", Category.YHS, TcretTaxSource.YHSAQ.getEntryEntity()),
    /**
     * 环保税税源分三类，没有单一的税源列表，由税源类型选择对话框打开
     */
    HBSAQ("hbsaq", Category.HBS, ""),
    CCSCL("ccscl", Category.CCS, CcsTypeEnum.CCSCL.getSourceEntity()),
    CCSCB("ccscb", Category.CCS, CcsTypeEnum.CCSCB.getSourceEntity()),
    QS("qs", Category.QS, "tdm_qishui_dj"),
    /**
     * All three land appreciation tax types point at the same taxpayer-info entity;
     * TdzzsSourceEnum supplies the template type that tells them apart.
     */
    TDZZS("tdzzs", Category.TDZZS, "tcvat_nsrxx"),
    TDZZSYJ("tdzzsyj", Category.TDZZS, "tcvat_nsrxx"),
    TDZZSQS("tdzzsqs", Category.TDZZS, "tcvat_nsrxx");

    /**
     * 申报类别：同一类别的申报项目生成一张申报表
     */
    private enum Category {
        FCS("fcs", TaxableListEnum.FCS, new MultiLangEnumBridge("房产税", "TcretTaxTypeEnum_0", "taxc-tcret")),
        CZTDSYS("cztdsys", TaxableListEnum.CZTDSYS, new MultiLangEnumBridge("城镇土地使用税", "TcretTaxTypeEnum_1", "taxc-tcret")),
        YHS("yhs", TaxableListEnum.YHS, new MultiLangEnumBridge("印花税", "TcretTaxTypeEnum_2", "taxc-tcret")),
        HBS("hbs", TaxableListEnum.HBS, new MultiLangEnumBridge("环境保护税", "TcretTaxTypeEnum_3", "taxc-tcret")),
        CCS("ccs", TaxableListEnum.CCS, new MultiLangEnumBridge("车船税", "TcretTaxTypeEnum_4", "taxc-tcret")),
        QS("qs", TaxableListEnum.QS, new MultiLangEnumBridge("契税", "TcretTaxTypeEnum_5", "taxc-tcret")),
        TDZZS("tdzzs", TaxableListEnum.TDZZS, new MultiLangEnumBridge("土地增值税", "TcretTaxTypeEnum_6", "taxc-tcret"));

        private final String code;
        private final TaxableListEnum baseTax;
        private final MultiLangEnumBridge name;

        Category(String code, TaxableListEnum baseTax, MultiLangEnumBridge name) {
            this.code = code;
            this.baseTax = baseTax;
            this.name = name;
        }
    }

    private final String taxType;
    private final Category category;
    private final String sourceEntity;

    TcretTaxTypeEnum(String taxType, Category category, String sourceEntity) {
        this.taxType = taxType;
        this.category = category;
        this.sourceEntity = sourceEntity;
    }

    /**
     * Matching is exact and case-sensitive. A null argument matches nothing and gives null,
     * because equals is called on the constant's code.
     */
    private static TcretTaxTypeEnum valueOfTaxType(String taxType) {
        for (TcretTaxTypeEnum value : values()) {
            if (value.taxType.equals(taxType)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 申报项目税种对应的税种基础资料id，未知税种返回 null
     */
    public static Long getBaseTaxIdByTaxtype(String taxType) {
        TcretTaxTypeEnum value = valueOfTaxType(taxType);
        return value == null ? null : value.category.baseTax.getBaseTaxId();
    }

    /**
     * 申报类别对应的税种基础资料id（字符串形式，与请求中逗号分隔的 taxcatetory 比较），未知类别返回 null
     */
    public static String getBaseTaxIdByCategory(String category) {
        for (Category value : Category.values()) {
            if (value.code.equals(category)) {
                return String.valueOf(value.baseTax.getBaseTaxId());
            }
        }
        return null;
    }

    /**
     * 申报项目税种所属的申报类别，未知税种返回 null
     */
    public static String getCateGoryByTaxtype(String taxType) {
        TcretTaxTypeEnum value = valueOfTaxType(taxType);
        return value == null ? null : value.category.code;
    }

    /**
     * 按税种名称（如 tcret_ccxws_zb_hb.taxtype 中保存的名称）取申报类别编码，未知名称返回 null
     */
    public static String getTaxtypeByCategoryName(String categoryName) {
        for (Category value : Category.values()) {
            // The comparison uses the name loaded in the current language, so a stored name
            // matches only if it is written in that same language.
            if (value.name.loadKDString().equals(categoryName)) {
                return value.code;
            }
        }
        return null;
    }

    /**
     * 申报项目税种的税源列表实体，未知税种或无单一税源列表时返回空串
     */
    public static String getSourceEntity(String taxType) {
        TcretTaxTypeEnum value = valueOfTaxType(taxType);
        // The result is empty rather than null, so callers can test it with isEmpty. HBSAQ also
        // yields empty, because its entity is blank.
        return value == null ? "" : value.sourceEntity;
    }
}
