// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.vo;

import java.util.Date;

/**
 * A request to generate declarations: org, tax authority, execute time (the declare date),
 * combined or per-category declaring, and the chosen base tax ids (comma list). Setters: filled by
 * the caller (service or test).
 */
public class DeclareRequest {
    private String orgId;
    private Long taxauthority;
    private Date executeTime;
    private Boolean combineDeclare;
    private String taxcatetory;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Long getTaxauthority() {
        return taxauthority;
    }

    public void setTaxauthority(Long taxauthority) {
        this.taxauthority = taxauthority;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
    }

    public Boolean getCombineDeclare() {
        return combineDeclare;
    }

    public void setCombineDeclare(Boolean combineDeclare) {
        this.combineDeclare = combineDeclare;
    }

    public String getTaxcatetory() {
        return taxcatetory;
    }

    public void setTaxcatetory(String taxcatetory) {
        this.taxcatetory = taxcatetory;
    }
}
