// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.mservice;

import java.util.Calendar;
import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;

/** Filters of rule fetch settings. */
public class RuleFilterService {
    /**
     * Adds the period of the fetch on the source's date field (field map key "datastate"): the
     * period itself; before its start for an opening balance and up to its end for a closing
     * balance (advanced configuration "fetchtype" "begin" / "end").
     */
    public void setRuleConfigTimeFilter(RuleTimeFilterDto dto) {
        String dateField = dto.getFieldMap() == null ? null : dto.getFieldMap().get("datastate");
        if (dateField == null || dateField.isEmpty()) {
            return;
        }
        Date end = dayEnd(dto.getEndDate());
        String type = GlBalanceService.fetchType(dto.getAdvancedConf());
        if ("begin".equals(type)) {
            dto.getFilterList().add(new QFilter(dateField, "<", dto.getStartDate()));
        } else if ("end".equals(type)) {
            dto.getFilterList().add(new QFilter(dateField, "<=", end));
        } else {
            dto.getFilterList().add(new QFilter(dateField, ">=", dto.getStartDate()));
            dto.getFilterList().add(new QFilter(dateField, "<=", end));
        }
    }

    /**
     * The auxiliary-dimension conditions of ledger rules: in this store the auxiliary group is a
     * plain field path (assgrp.xxx), so the condition stays as written.
     */
    public String setAssgrpConditionJson(String conditionJson) {
        return conditionJson;
    }

    private static Date dayEnd(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }
}
