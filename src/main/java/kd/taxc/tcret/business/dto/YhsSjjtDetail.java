/*
 * Describes one collected figure: the organisation, accounting entity and period it belongs to,
 * the tax item and sub-item it feeds, and how it was fetched (filter condition, source table,
 * amount field, data type, direction, absolute-value option and business mapping). It keeps the
 * raw fetched value and the collected amount side by side with creator and modifier audit fields.
 * The class only stores values; no setter validates or converts its input.
 */
package kd.taxc.tcret.business.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 采集数
 */
public class YhsSjjtDetail implements Serializable {

	/**
	 * Changing this fixed serialVersionUID makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1595152797276481274L;

	private Long org;//组织

	/**
	 * taxitem and subtaxitem have the same types as in YhsSjjtAdjust (String and Long), so the
	 * pair can be compared directly between a detail and an adjustment.
	 */
	private String taxitem;//项目名称

	private Long subtaxitem;//项目名称子节点

	private Long accountorg;//核算主体

	/**
	 * bizdimensiontype, bizdimensionname and bizdimensionid are three separate fields; only
	 * bizdimensionid also appears in YhsSjjtAdjust, making it the period key shared with
	 * adjustments.
	 */
	private String bizdimensiontype;//期间类型

	private String bizdimensionname;//期间名称

	private String bizdimensionid;//期间id

	private String taxperiod;//业务来源期间

	private Long creater;//创建人

	private Date createdate;//创建时间

	private Long modifier;//修改人

	private Date modifydate;//修改时间

	private String filtercondition;//提数规则

	/**
	 * table and amountfield are Long ids, not names, so resolving them to a source table and
	 * column happens outside this class.
	 */
	private Long table;//取数表

	private Long amountfield;//金额字段

	private String datatype;//类型

	private String datadirection;//数据方向

	/**
	 * fetchamount and amount are kept apart: the class never copies one into the other, so the
	 * fetched value and the collected amount can differ and each must be set separately.
	 */
	private BigDecimal fetchamount;//取数值

	private BigDecimal amount;//采集金额

	private String bizname;

	// 征期起始
	private Date skssqq;
	// 征期结束
	private Date skssqz;

	private String type;//区分doc和mdl
	/**
	 * ruleid and serialno match the String fields of the same names in YhsSjjtAdjust, which lets a
	 * detail and an adjustment be paired on them.
	 */
	private String ruleid;//规则id
	private String serialno;//序号

	/**
	 * absolute is a String flag rather than a boolean, so callers compare its text; a null is
	 * stored as given.
	 */
	private String absolute;  // 是否使用"绝对值"选项
	private String businessmap;  // 业务口径映射

	public Long getOrg() {
		return org;
	}

	public void setOrg(Long org) {
		this.org = org;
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

	public Long getAccountorg() {
		return accountorg;
	}

	public void setAccountorg(Long accountorg) {
		this.accountorg = accountorg;
	}

	public String getBizdimensiontype() {
		return bizdimensiontype;
	}

	public void setBizdimensiontype(String bizdimensiontype) {
		this.bizdimensiontype = bizdimensiontype;
	}

	public String getBizdimensionname() {
		return bizdimensionname;
	}

	public void setBizdimensionname(String bizdimensionname) {
		this.bizdimensionname = bizdimensionname;
	}

	public String getBizdimensionid() {
		return bizdimensionid;
	}

	public void setBizdimensionid(String bizdimensionid) {
		this.bizdimensionid = bizdimensionid;
	}

	public String getTaxperiod() {
		return taxperiod;
	}

	public void setTaxperiod(String taxperiod) {
		this.taxperiod = taxperiod;
	}

	public Long getCreater() {
		return creater;
	}

	public void setCreater(Long creater) {
		this.creater = creater;
	}

	public Date getCreatedate() {
		return createdate;
	}

	public void setCreatedate(Date createdate) {
		this.createdate = createdate;
	}

	public Long getModifier() {
		return modifier;
	}

	public void setModifier(Long modifier) {
		this.modifier = modifier;
	}

	public Date getModifydate() {
		return modifydate;
	}

	public void setModifydate(Date modifydate) {
		this.modifydate = modifydate;
	}

	public String getFiltercondition() {
		return filtercondition;
	}

	public void setFiltercondition(String filtercondition) {
		this.filtercondition = filtercondition;
	}

	public Long getTable() {
		return table;
	}

	public void setTable(Long table) {
		this.table = table;
	}

	public Long getAmountfield() {
		return amountfield;
	}

	public void setAmountfield(Long amountfield) {
		this.amountfield = amountfield;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getDatadirection() {
		return datadirection;
	}

	public void setDatadirection(String datadirection) {
		this.datadirection = datadirection;
	}

	public BigDecimal getFetchamount() {
		return fetchamount;
	}

	public void setFetchamount(BigDecimal fetchamount) {
		this.fetchamount = fetchamount;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getBizname() {
		return bizname;
	}

	public void setBizname(String bizname) {
		this.bizname = bizname;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getAbsolute() {
		return absolute;
	}

	public void setAbsolute(String absolute) {
		this.absolute = absolute;
	}

	public String getBusinessmap() {
		return businessmap;
	}

	public void setBusinessmap(String businessmap) {
		this.businessmap = businessmap;
	}
}
