// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.HashMap;
import java.util.Map;

/** What an engine works on: the org, the period (yyyy-MM-dd texts) and custom values by name. */
public class EngineModel {
    private String orgId;
    private String startDate;
    private String endDate;
    private Map<String, Object> custom = new HashMap<>();

    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public Map<String, Object> getCustom() {
        return custom;
    }

    public void addCustom(String key, Object value) {
        custom.put(key, value);
    }

    public Object getCustomValue(String key) {
        return custom.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key) {
        return (T) custom.get(key);
    }
}
