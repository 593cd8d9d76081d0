// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to open or generate a declaration report: its id (sbbid), org, bill number, template
 * type, period (yyyy-MM-dd texts), operation ("edit"/"read"), refresh flag, business values
 * (texts) and extend params. Carried as JSON (bean getters and setters).
 */
public class DeclareRequestModel {
    private Long id;
    private Long orgId;
    private String billNo;
    private String templateType;
    private String skssqq;
    private String skssqz;
    private String operation;
    private boolean refresh;
    private Map<String, String> businessValues = new HashMap<>();
    private Map<String, Object> extendParams = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public Map<String, String> getBusinessValues() {
        return businessValues;
    }

    public void setBusinessValues(Map<String, String> businessValues) {
        this.businessValues = businessValues == null ? new HashMap<String, String>() : businessValues;
    }

    public void addBusinessValue(String key, String value) {
        businessValues.put(key, value);
    }

    public String getBusinessValue(String key) {
        return businessValues.get(key);
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams == null ? new HashMap<String, Object>() : extendParams;
    }
}
