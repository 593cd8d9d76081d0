/*
 * Builds the accrual draft for land use tax, the FcsTypeEnum.TDS case. setOtherValue copies
 * descriptive fields from the source land record and then builds relief rows for the skssqq to
 * skssqz period. getCurrentPayable prorates land area times tax standard over the months. It also
 * writes occupylandarea and taxstandard onto the target, which setJmAmount reads back, so those
 * fields need to be filled before setOtherValue runs.
 */
package kd.taxc.tcret.formplugin.accrual.handler;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

public class FctdsAccrualCalHandler extends AbstractFcsAccrualDraftCalHandler {

	@Override
	protected FcsTypeEnum getType() {
		return FcsTypeEnum.TDS;
	}

	@Override
	protected void setOtherValue(DynamicObject sourceObject, DynamicObject targetObject,Long orgId,String tabKey) {
		Date skssqq = targetObject.getDate("skssqq");
		Date skssqz = targetObject.getDate("skssqz");
		
		String fields = "tdsapanage,taxpayertype,number,name,fixassertnumber,fixassertunitcode,parcelcode,landnature,"
				+ "landobtainway,landpurpose,taxauthority,detailaddr,obtaintime,price";
		for (String field : fields.split(",")) {
			targetObject.set(field, sourceObject.get(field));
		}
		// Only renamed field: taxtimelimit on the source is stored as taxlimit.
		targetObject.set("taxlimit", sourceObject.get("taxtimelimit"));
		setJmAmount(sourceObject, targetObject,skssqq,skssqz);
	}

	@Override
	protected BigDecimal getCurrentPayable(BigDecimal taxRate,Date startdate,Date enddate,DynamicObject sourceObject,DynamicObject targetObject,DynamicObject entry,String tabKey) {
		// Inclusive month count, e.g. a month difference of 5 gives 6 months.
		int monthLength = DateUtils.getMonthDiff(enddate, startdate) + 1;
		
		BigDecimal landArea = sourceObject.getBigDecimal("landarea");
		BigDecimal taxStandard = sourceObject.getBigDecimal("taxstandard");
		String landlevel = sourceObject.getString("level");

		Date changeDate = sourceObject.getDate(FcsTypeEnum.TDS.getChangedateKey());
		String changeType = sourceObject.getString("changetype");
		// A change entry overrides area, standard and level taken from the source.
		if(entry!=null) {
			landArea = entry.getBigDecimal("bglandarea");
			taxStandard = entry.getBigDecimal("bgtaxstandard");
			landlevel = entry.getString("bglevel");
		}
		// The source change date counts only inside the period. Otherwise the entry's date and
		// type are used, or both are cleared without an entry.
		if(changeDate==null||changeDate.compareTo(startdate)<0||changeDate.compareTo(enddate)>0) {
			if(entry!=null) {
				changeDate= entry.getDate("bgdate");
				changeType = entry.getString("bgtype");
			}else {
				changeDate= null;
				changeType = null;
			}
		}
		targetObject.set("occupylandarea", landArea);
		targetObject.set("taxstandard", taxStandard);
		targetObject.set("landlevel", landlevel);
		targetObject.set("changedate", changeDate);
		targetObject.set("changetype", changeType);

		// Example: 1000 area × standard 6 × 12 months / 12 = 6000.00.
		return BigDecimalUtil.divideObject(landArea.multiply(taxStandard).multiply(new BigDecimal(monthLength)), 12, 2);
	}
	
	protected void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject,Date skssqq,Date skssqz) {
		BigDecimal totalJmamount = BigDecimal.ZERO;
		// Land area stored by getCurrentPayable is the base for relief rows whose registerule is 1
		// or 2.
		BigDecimal originalAmount=targetObject.getBigDecimal("occupylandarea");
		DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection sourceEntity = sourceObject.getDynamicObjectCollection("entryentity");
		for (DynamicObject object : sourceEntity) {
			Date start = object.getDate("start");
			Date end = object.getDate("end");
			int minusMonths = getMinusMonths(start, end, skssqq,skssqz);
			if (minusMonths > 0) {
				DynamicObject entry = entryentity.addNew();
				String registerule = object.getString("registerule");
				BigDecimal amount = object.getBigDecimal("entervalue");
				if ("1".equals(registerule)||"2".equals(registerule)) {
					BigDecimal registeretio = object.getBigDecimal("registeretio");
					amount=BigDecimalUtil.multiplyObject(originalAmount, registeretio, 2, 4);
				}
				entry.set("amount", amount);
				DynamicObject taxdeduction = object.getDynamicObject("taxdeduction");
				entry.set("jmcode", taxdeduction);
				BigDecimal jmamount = BigDecimal.ZERO;
				String deductiontype = taxdeduction.getString("deductiontype");
				BigDecimal taxstandard = targetObject.getBigDecimal("taxstandard");
				// Type 1 applies the tax standard over the relief months, e.g. 500 × 6 × 6 / 12 =
				// 1500.00. Type 2 also multiplies by the row's ratio.
				if ("1".equals(deductiontype)) {
					jmamount = amount.multiply(taxstandard).multiply(new BigDecimal(minusMonths))
							.divide(new BigDecimal(12), 2, BigDecimal.ROUND_HALF_UP);
				} else if ("2".equals(deductiontype)) {
					jmamount = amount.multiply(object.getBigDecimal("ratio")).multiply(taxstandard)
							.multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(12), 2,
									BigDecimal.ROUND_HALF_UP);
				}else if ("6".equals(deductiontype)) {
					jmamount = BigDecimalUtil.multiplyObject(object.getBigDecimal("monthlimit"), new BigDecimal(minusMonths),2);
				}
				entry.set("jmamount", jmamount);
				totalJmamount = BigDecimalUtil.addObject(totalJmamount, jmamount);
				entry.set("start", object.get("start"));
				entry.set("end", object.get("end"));
				// Per-month relief: jmamount divided by the relief months, to 2 places.
				BigDecimal yjmamount = BigDecimalUtil.divideObject(jmamount, minusMonths, 2);
				entry.set("yjmamount", yjmamount);
			}
		}
		
		targetObject.set("currentjmamount", totalJmamount);
	}

}
