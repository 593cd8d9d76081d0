/*
 * Ties each declare item tax code that has a tax draft to its draft entity, the detail field used
 * to pair detail rows with draft entries, and a localized name for messages. Both vehicle and ship
 * constants share one draft entity. matchField is number for price-based property tax and land
 * tax, and sourceid for the rest.
 */
package kd.taxc.tcret.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * 计税底稿：申报项目税种与底稿实体
 */
public enum TcretDraftEnum {

    FCS_BY_PRICE("fcscj", "tcret_fcscj_taxdraft", "number", new MultiLangEnumBridge("房产税（从价计征）", "TcretDraftEnum_0", "taxc-tcret")),

    FCS_BY_HIRE("fcscz", "tcret_fcscz_taxdraft", "sourceid", new MultiLangEnumBridge("房产税（从租计征）", "TcretDraftEnum_1", "taxc-tcret")),

    TDS("cztdsys", "tcret_cztds_taxdraft", "number", new MultiLangEnumBridge("城镇土地使用税", "TcretDraftEnum_2", "taxc-tcret")),

    CCSCL("ccscl", "tcret_ccs_taxdraft", "sourceid", new MultiLangEnumBridge("车船税（车辆）", "TcretDraftEnum_3", "taxc-tcret")),

    CCSCB("ccscb", "tcret_ccs_taxdraft", "sourceid", new MultiLangEnumBridge("车船税（船舶）", "TcretDraftEnum_4", "taxc-tcret"));

    /**
     * 申报项目税种编码
     */
    private final String type;

    /**
     * 底稿实体
     */
    private final String draft;

    /**
     * 申报明细上与底稿分录配对的字段
     */
    private final String matchField;

    /**
     * 税种名称
     */
    private final MultiLangEnumBridge name;

    /**
     * The display name is held as a MultiLangEnumBridge and turned into text only when getNameStr
     * is called.
     */
    TcretDraftEnum(String type, String draft, String matchField, MultiLangEnumBridge name) {
        this.type = type;
        this.draft = draft;
        this.matchField = matchField;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getDraft() {
        return draft;
    }

    public String getMatchField() {
        return matchField;
    }

    /**
     * 税种名称（提示信息用）
     */
    public String getNameStr() {
        return name.loadKDString();
    }

    /**
     * 按税种编码取枚举，未知编码返回 null
     */
    public static TcretDraftEnum getByTaxType(String taxType) {
        // A null or unknown code matches nothing and gives null, so callers must handle tax types
        // without a draft.
        for (TcretDraftEnum value : values()) {
            if (value.type.equals(taxType)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 有计税底稿的全部税种编码
     */
    public static List<String> getTypeList() {
        // Returns a new mutable list of the five codes in declaration order on each call.
        List<String> types = new ArrayList<>(values().length);
        for (TcretDraftEnum value : values()) {
            types.add(value.type);
        }
        return types;
    }
}
