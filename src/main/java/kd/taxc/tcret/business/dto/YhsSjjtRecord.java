/*
 * Logs one adjustment: the rule and organisation it applies to, an adjustment type, the item
 * title, the values before and after, an explanation, and who created it and when. It stores
 * values only; preadjust and postadjust are independent, so their difference is never computed
 * here.
 */
package kd.taxc.tcret.business.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 调整日志实体类
 */
public class YhsSjjtRecord implements Serializable {

	private static final long serialVersionUID = -4136951831871615073L;

	/**
	 * ruleid is a Long here, while YhsSjjtAdjust and YhsSjjtDetail keep rule ids as Strings.
	 */
	private Long ruleid;//规则ID

	private String adjusttype;//调整类型

	private String title;//项目名称

	private Long org;//组织

	private BigDecimal preadjust;//调整前

	private BigDecimal postadjust;//调整后

	private String adjustexplain;//调整说明

	/**
	 * Named creator and createtime, unlike creater and createdate in YhsSjjtDetail, so mapping
	 * code must use each class's own property names.
	 */
	private Long creator;//创建人

	private Date createtime;//创建时间

	public Long getRuleid() {
		return ruleid;
	}

	public void setRuleid(Long ruleid) {
		this.ruleid = ruleid;
	}

	public String getAdjusttype() {
		return adjusttype;
	}

	public void setAdjusttype(String adjusttype) {
		this.adjusttype = adjusttype;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getOrg() {
		return org;
	}

	public void setOrg(Long org) {
		this.org = org;
	}

	public BigDecimal getPreadjust() {
		return preadjust;
	}

	public void setPreadjust(BigDecimal preadjust) {
		this.preadjust = preadjust;
	}

	public BigDecimal getPostadjust() {
		return postadjust;
	}

	public void setPostadjust(BigDecimal postadjust) {
		this.postadjust = postadjust;
	}

	public String getAdjustexplain() {
		return adjustexplain;
	}

	public void setAdjustexplain(String adjustexplain) {
		this.adjustexplain = adjustexplain;
	}

	public Long getCreator() {
		return creator;
	}

	public void setCreator(Long creator) {
		this.creator = creator;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
