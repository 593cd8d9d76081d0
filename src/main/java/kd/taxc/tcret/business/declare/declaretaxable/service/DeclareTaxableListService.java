/*
 * Declares the one query each tax type provides: given the license check results and a declaration
 * date, it returns the declarable rows as field maps.
 */
package kd.taxc.tcret.business.declare.declaretaxable.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface DeclareTaxableListService {
    /**
     * 根据申报日期，查询可以申报的清单
     */
    List<Map<String, Object>> queryDeclareTaxableList(Map<Long, Boolean> licenseMap, Date declareDate);
}
