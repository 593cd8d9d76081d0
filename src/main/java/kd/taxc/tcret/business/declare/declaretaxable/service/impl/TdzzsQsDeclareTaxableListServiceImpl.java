/*
 * Returns a new empty list whatever the license map and declaration date, so this tax type adds no
 * declarable rows.
 */
package kd.taxc.tcret.business.declare.declaretaxable.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;

public class TdzzsQsDeclareTaxableListServiceImpl implements DeclareTaxableListService {
    @Override
    public List<Map<String, Object>> queryDeclareTaxableList(Map<Long, Boolean> licenseMap, Date declareDate) {
        return new ArrayList<>();
    }
}
