/*
 * Carries the inputs of one accrual calculation as nullable fields with plain getters and setters;
 * nothing is validated, defaulted or derived.
 */
package kd.taxc.tcret.common.entity;

import java.util.Date;

/**
 * 计提计算入参
 */
public class AccrualCalcDto {

    /**
     * 计提类别：fcs、cztdsys、yhs、ccs、hjbhs、szys
     */
    private String category;

    /**
     * 纳税组织id
     */
    private Long orgId;

    /**
     * 核算组织id
     */
    private Long accountOrgId;

    /**
     * 税种基础资料id
     */
    private Long taxType;

    /**
     * 底稿类型，与计提类别相同
     */
    private String templateType;

    /**
     * 计提方案id
     */
    private Long accrualPlan;

    /**
     * Nothing here ties accrualDate to the period fields or checks that it lies between them.
     */
    private Date accrualDate;

    private Date skssqq;

    /**
     * The class does not check that skssqq comes before skssqz; both may be null.
     */
    private Date skssqz;

    /**
     * billNo has no format rule here and may be null.
     */
    private String billNo;

    public String getCategory() {
        return category;
    }

    /**
     * category and templateType are separate fields; setting one never updates the other, so
     * callers must keep them equal themselves.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAccountOrgId() {
        return accountOrgId;
    }

    public void setAccountOrgId(Long accountOrgId) {
        this.accountOrgId = accountOrgId;
    }

    public Long getTaxType() {
        return taxType;
    }

    public void setTaxType(Long taxType) {
        this.taxType = taxType;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getAccrualPlan() {
        return accrualPlan;
    }

    public void setAccrualPlan(Long accrualPlan) {
        this.accrualPlan = accrualPlan;
    }

    public Date getAccrualDate() {
        return accrualDate;
    }

    public void setAccrualDate(Date accrualDate) {
        this.accrualDate = accrualDate;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    /**
     * Date setters keep the caller's object, so later changes to it show through the matching
     * getter.
     */
    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
