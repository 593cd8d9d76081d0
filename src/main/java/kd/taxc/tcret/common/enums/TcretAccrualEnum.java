/*
 * Maps each accrual draft type to the entity that stores its drafts. FCS and CZTDSYS share one
 * entity, so the entity alone cannot tell them apart.
 */
package kd.taxc.tcret.common.enums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 计提底稿类型与底稿实体
 */
public enum TcretAccrualEnum {

    FCS("fcs", "tcret_fcs_accrual_draft"),
    CZTDSYS("cztdsys", "tcret_fcs_accrual_draft"),
    YHS("yhs", "tcret_yhs_acccrual"),
    CCS("ccs", "tcret_ccs_accrual_draft"),
    HJBHS("hjbhs", "tcret_hbs_accrual_draft"),
    SZYS("szys", "tcret_szys_accrual_draft");

    private final String draftType;
    private final String entity;

    TcretAccrualEnum(String draftType, String entity) {
        this.draftType = draftType;
        this.entity = entity;
    }

    /**
     * 底稿类型对应的底稿实体，未知类型返回 null
     */
    public static String getEntityByDraftType(String draftType) {
        // A null or unknown draft type matches nothing and gives null.
        for (TcretAccrualEnum value : values()) {
            if (value.draftType.equals(draftType)) {
                return value.entity;
            }
        }
        return null;
    }

    /**
     * 全部计提底稿类型
     */
    public static Collection<String> getAllDraftTypes() {
        // Builds a new mutable list on each call, holding all six draft types in declaration
        // order.
        List<String> types = new ArrayList<>(values().length);
        for (TcretAccrualEnum value : values()) {
            types.add(value.draftType);
        }
        return types;
    }
}
