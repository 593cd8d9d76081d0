// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.dto;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * What the rule time filter service needs to add the time filter of a fetch setting: the advanced
 * configuration JSON, the period, the filter list to add to, the amount entity, the table's field
 * roles and the table name. Getters are read by that service.
 */
public class RuleTimeFilterDto {
    private final String advancedConf;
    private final Date startDate;
    private final Date endDate;
    private final List<QFilter> filterList;
    private final String fieldSubName;
    private final Map<String, String> fieldMap;
    private final String entryName;

    public RuleTimeFilterDto(String advancedConf, Date startDate, Date endDate, List<QFilter> filterList,
            String fieldSubName, Map<String, String> fieldMap, String entryName) {
        this.advancedConf = advancedConf;
        this.startDate = startDate;
        this.endDate = endDate;
        this.filterList = filterList;
        this.fieldSubName = fieldSubName;
        this.fieldMap = fieldMap;
        this.entryName = entryName;
    }

    public String getAdvancedConf() {
        return advancedConf;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public List<QFilter> getFilterList() {
        return filterList;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
