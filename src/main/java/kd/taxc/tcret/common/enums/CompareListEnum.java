/*
 * Maps each compare draft type to a tax category and resolves that category to provision item ids
 * by querying itp_proviston_item on its taxtype field. Single lookups go through valueOfDraftType,
 * so an unknown draft type yields null before any query runs.
 */
package kd.taxc.tcret.common.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/**
 * 比对底稿类型：税种及计提事项
 */
public enum CompareListEnum {

    YHS("yhs_bd", BaseTaxCategory.YHS),
    FCS("fcs_bd", BaseTaxCategory.FCS),
    CZTDSYS("cztdsys_bd", BaseTaxCategory.CZTDSYS);

    private static final String ITP_PROVISTON_ITEM = "itp_proviston_item";

    /**
     * 比对底稿实体（计提单的来源台账）
     */
    private static final String COMPARE_ENTITY = "tcret_compare_list";

    private final String draftType;
    private final Long taxType;

    CompareListEnum(String draftType, Long taxType) {
        this.draftType = draftType;
        this.taxType = taxType;
    }

    /**
     * A null draftType matches nothing, since String.equals(null) is false, and gives null.
     */
    private static CompareListEnum valueOfDraftType(String draftType) {
        for (CompareListEnum value : values()) {
            if (value.draftType.equals(draftType)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 底稿类型税种的计提事项id，未知类型或无计提事项返回 null
     */
    public static Long getProvistonItemByDraftType(String draftType) {
        CompareListEnum value = valueOfDraftType(draftType);
        if (value == null) {
            return null;
        }
        // Only the id is selected; when no provision item exists for the tax type, queryOne's null
        // becomes a null result.
        DynamicObject item = QueryServiceHelper.queryOne(ITP_PROVISTON_ITEM, "id",
                new QFilter[]{new QFilter("taxtype", "=", value.taxType)});
        return item == null ? null : item.getLong("id");
    }

    /**
     * 底稿类型对应的来源台账实体，未知类型返回 null
     */
    public static String getEntityNameByDraftType(String draftType) {
        // Every known type maps to the same compare entity, so the draft type only decides between
        // null and that name.
        return valueOfDraftType(draftType) == null ? null : COMPARE_ENTITY;
    }

    /**
     * 各比对底稿税种的全部计提事项id
     */
    public static List<Long> getAllProvistonItems() {
        // Collects the tax types of all three constants so that a single "in" query returns every
        // matching provision item, possibly several per tax type or none at all.
        List<Long> taxTypes = new ArrayList<>(values().length);
        for (CompareListEnum value : values()) {
            taxTypes.add(value.taxType);
        }
        return QueryServiceHelper.query(ITP_PROVISTON_ITEM, "id", new QFilter[]{new QFilter("taxtype", "in", taxTypes)})
                .stream().map(d -> d.getLong("id")).collect(Collectors.toList());
    }
}
