/*
 * Groups the collected details, their adjustments and the adjustment log into one serializable
 * object. The lists start null, and each setter stores and each getter returns the very same
 * reference, so changes made through a getter show up here.
 */
package kd.taxc.tcret.business.dto;

import java.io.Serializable;
import java.util.List;

public class YhsSjjtData implements Serializable {

	private static final long serialVersionUID = 5794049613349637163L;

	private List<YhsSjjtDetail> details;

	private List<YhsSjjtAdjust> adjusts;

	private List<YhsSjjtRecord> records;

	public List<YhsSjjtDetail> getDetails() {
		return details;
	}

	public void setDetails(List<YhsSjjtDetail> details) {
		this.details = details;
	}

	public List<YhsSjjtAdjust> getAdjusts() {
		return adjusts;
	}

	public void setAdjusts(List<YhsSjjtAdjust> adjusts) {
		this.adjusts = adjusts;
	}

	public List<YhsSjjtRecord> getRecords() {
		return records;
	}

	public void setRecords(List<YhsSjjtRecord> records) {
		this.records = records;
	}
}
