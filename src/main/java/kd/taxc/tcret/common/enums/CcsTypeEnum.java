/*
 * Describes the two vehicle and ship tax source kinds as data. Each constant carries its declare
 * item code, its ledger entity, and ledger field names for the organisation, declare month, start
 * date, identification code and plate code. It also carries the tax item codes taxed on the
 * alternative basis. CcsDeclareItemListServiceImpl loops over values() and uses these names
 * directly as QFilter fields, so each string must match the ledger's metadata.
 */
package kd.taxc.tcret.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 车船税类型：车辆、船舶
 */
public enum CcsTypeEnum {

    /**
     * 车辆：货车、挂车、专用作业车、轮式专用机械车按整备质量计税
     */
    CCSCL("ccscl", "tdm_car_tax_fund_info", "org", "sbqx", "vehicleregdate", "clsbdm", "hphm",
            Arrays.asList("10", "11", "12", "13")),

    /**
     * 船舶：游艇按艇身长度计税，其余按净吨位
     */
    CCSCB("ccscb", "tdm_ship_tax_fund_info", "orgfield", "sbyf", "ownershipdate", "cbsbh", "cbdjh",
            Arrays.asList("5", "6", "7", "8"));

    /**
     * 申报明细汇总实体（车辆、船舶共用）
     */
    private static final String ENTITY_NAME = "tcret_pbt_ccs_sum";

    private final String type;
    private final String sourceEntity;
    private final String org;
    private final String sbqx;
    private final String start;
    private final String ccsbdm;
    private final String ccpzdm;
    private final List<String> jsyj;

    CcsTypeEnum(String type, String sourceEntity, String org, String sbqx, String start,
                String ccsbdm, String ccpzdm, List<String> jsyj) {
        this.type = type;
        this.sourceEntity = sourceEntity;
        this.org = org;
        this.sbqx = sbqx;
        this.start = start;
        this.ccsbdm = ccsbdm;
        this.ccpzdm = ccpzdm;
        // The wrapper stops callers of getJsyj from changing the list; without it, set on the
        // Arrays.asList view would still succeed.
        this.jsyj = Collections.unmodifiableList(jsyj);
    }

    /**
     * 税种类型编码（申报项目 taxtype）
     */
    public String getType() {
        return type;
    }

    /**
     * 税源台账实体
     */
    public String getSourceEntity() {
        return sourceEntity;
    }

    /**
     * Returns the same summary entity for both constants, so it cannot tell vehicles from ships.
     */
    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * 台账上组织字段
     */
    public String getOrg() {
        return org;
    }

    /**
     * 台账上申报月份字段
     */
    public String getSbqx() {
        return sbqx;
    }

    /**
     * 台账上注册（取得所有权）日期字段
     */
    public String getStart() {
        return start;
    }

    /**
     * 台账上车船识别代码字段
     */
    public String getCcsbdm() {
        return ccsbdm;
    }

    /**
     * 台账上车船牌照（登记证）号字段
     */
    public String getCcpzdm() {
        return ccpzdm;
    }

    /**
     * 按整备质量（车辆）或艇身长度（船舶）计税的税目（itemcollection）
     */
    public List<String> getJsyj() {
        return jsyj;
    }

    /**
     * 按税种类型编码取枚举，未知编码返回 null
     */
    public static CcsTypeEnum getByTaxType(String taxType) {
        // A linear scan over the two constants; a null or unknown code matches nothing and gives
        // null.
        for (CcsTypeEnum value : values()) {
            if (value.type.equals(taxType)) {
                return value;
            }
        }
        return null;
    }
}
