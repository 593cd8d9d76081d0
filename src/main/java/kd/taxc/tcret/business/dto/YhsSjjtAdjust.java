/*
 * Carries one adjustment row: the collected amount, the adjustment amount and a total, keyed by
 * organisation, accounting entity, period id, rule id and serial number, plus the tax item, the
 * sub-item and the tax period start and end dates. It holds data only; nothing here computes
 * totalamount from amount and adjustamount, so whoever fills the object sets all three.
 */
package kd.taxc.tcret.business.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 调整项实体类
 */
public class YhsSjjtAdjust implements Serializable {

	/**
	 * A fixed serialVersionUID lets serialized copies still be read after compatible field
	 * changes; altering it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1762349943261443066L;

	private Long org;//组织

	private Long accountorg;//核算主体

	private String bizdimensionid;//期间id

	/**
	 * Kept as a String here, while YhsSjjtRecord holds its rule id as a Long, so matching an
	 * adjustment to its log entry needs a conversion.
	 */
	private String ruleid;//规则ID

	private String serialno;//序号

	/**
	 * No check ties skssqq to skssqz; either may be null or in any order.
	 */
	private Date skssqq;//征期起始

	private Date skssqz;//征期结束

	private String titlename;//项目名称

	private BigDecimal amount;//金额,采集数

	private BigDecimal adjustamount;//调整项金额

	private BigDecimal totalamount;//合计金额

	private String taxitem;//税目

	private Long subtaxitem;//子税目

	private String adjustexplain;//说明

	public Long getOrg() {
		return org;
	}

	public void setOrg(Long org) {
		this.org = org;
	}

	public Long getAccountorg() {
		return accountorg;
	}

	public void setAccountorg(Long accountorg) {
		this.accountorg = accountorg;
	}

	public String getBizdimensionid() {
		return bizdimensionid;
	}

	public void setBizdimensionid(String bizdimensionid) {
		this.bizdimensionid = bizdimensionid;
	}

	public String getRuleid() {
		return ruleid;
	}

	public void setRuleid(String ruleid) {
		this.ruleid = ruleid;
	}

	public String getSerialno() {
		return serialno;
	}

	public void setSerialno(String serialno) {
		this.serialno = serialno;
	}

	public Date getSkssqq() {
		return skssqq;
	}

	public void setSkssqq(Date skssqq) {
		this.skssqq = skssqq;
	}

	public Date getSkssqz() {
		return skssqz;
	}

	public void setSkssqz(Date skssqz) {
		this.skssqz = skssqz;
	}

	public String getTitlename() {
		return titlename;
	}

	public void setTitlename(String titlename) {
		this.titlename = titlename;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getAdjustamount() {
		return adjustamount;
	}

	public void setAdjustamount(BigDecimal adjustamount) {
		this.adjustamount = adjustamount;
	}

	public BigDecimal getTotalamount() {
		return totalamount;
	}

	public void setTotalamount(BigDecimal totalamount) {
		this.totalamount = totalamount;
	}

	public String getTaxitem() {
		return taxitem;
	}

	public void setTaxitem(String taxitem) {
		this.taxitem = taxitem;
	}

	public Long getSubtaxitem() {
		return subtaxitem;
	}

	public void setSubtaxitem(Long subtaxitem) {
		this.subtaxitem = subtaxitem;
	}

	public String getAdjustexplain() {
		return adjustexplain;
	}

	public void setAdjustexplain(String adjustexplain) {
		this.adjustexplain = adjustexplain;
	}
}
