package kd.taxc.tcret.business.declare.declareitem.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 申报项目列表：一个税种在组织、主管税务机关、申报月份下的待申报项目（tcret_pbt_items 行：taxtype、skssqq、skssqz、taxlimit）
 */
public interface DeclareItemListService {

    /**
     * @param customParams orgid、taxoffice、declaremonth（yyyy-MM-dd）、sbbid（可空）、zerodeclare 等，均为字符串
     */
    DynamicObjectCollection queryList(Map<String, Object> customParams);
}
