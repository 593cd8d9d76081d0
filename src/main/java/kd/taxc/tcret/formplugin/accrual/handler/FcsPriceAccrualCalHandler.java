/*
 * Builds the accrual draft for property tax assessed on asset value. setOtherValue copies
 * descriptive fields from the source asset record onto the target draft, then builds relief rows
 * for the tax period given by the target's skssqq and skssqz dates. getCurrentPayable derives the
 * period's payable from asset value minus rental value, times tax ratio and rate, prorated by
 * months. It also writes assertvalue and rentalvalue onto the target. setJmAmount later reads
 * assertvalue, rentalvalue, currentpayable, taxrate and taxratio back from the target, so it
 * relies on those fields already being filled when setOtherValue runs.
 */
package kd.taxc.tcret.formplugin.accrual.handler;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

public class FcsPriceAccrualCalHandler extends AbstractFcsAccrualDraftCalHandler {

	@Override
	protected FcsTypeEnum getType() {
		return FcsTypeEnum.FCS_BY_PRICE;
	}

	
	@Override
	protected void setOtherValue(DynamicObject source,DynamicObject target,Long orgId,String type) {
		Date skssqq=target.getDate("skssqq");
		Date skssqz=target.getDate("skssqz");

		// Source and target share these field names, so each is copied as is; taxratio is among
		// them, which setJmAmount later reads from the target.
		String fields = "taxpayer,number,name,fixassertnumber,fixassertunitcode,taxauthority,landnumber,detailaddr,buildingusage,acquiredate,"
				+ "changedate,changetype,area,taxratio";
		for (String field : fields.split(",")) {
			target.set(field, source.get(field));
		}
		// The limit is the one field whose name differs: taxpaylimit on the source becomes
		// taxlimit on the target.
		target.set("taxlimit", source.get("taxpaylimit"));
		setJmAmount(source, target,skssqq,skssqz);
	}


	@Override
	protected BigDecimal getCurrentPayable(BigDecimal taxRate,Date startdate,Date enddate,DynamicObject sourceObject,DynamicObject targetObject,DynamicObject entry,String tabKey) {
		// Counts both end months, so a month difference of 2 between a January start and a March
		// end gives 3 months.
		int monthLength = DateUtils.getMonthDiff(enddate, startdate) + 1;
		BigDecimal assertValue = sourceObject.getBigDecimal("assertvalue");
		BigDecimal hireAssertValue = sourceObject.getBigDecimal("hireassertvalue");
		Date changeDate = sourceObject.getDate(FcsTypeEnum.FCS_BY_PRICE.getChangedateKey());
		String changeType = sourceObject.getString("changetype");
		// A change entry, when given, replaces both values from the source record.
		if(entry!=null) {
			assertValue = entry.getBigDecimal("bgassertvalue");
			hireAssertValue = entry.getBigDecimal("bghireassertvalue");
		}
		// The source change date is kept only if it falls inside startdate to enddate. Otherwise
		// the entry's change date and type are used, or both are cleared when there is no entry.
		if(changeDate==null || changeDate.compareTo(startdate)<0 || changeDate.compareTo(enddate)>0) {
			if(entry!=null) {
				changeDate= entry.getDate("bgdate");
				changeType = entry.getString("bgtype");
			}else {
				changeDate= null;
				changeType = null;
			}
		}
		targetObject.set("assertvalue", assertValue);
		targetObject.set("rentalvalue", hireAssertValue);
		targetObject.set("changedate", changeDate);
		targetObject.set("changetype", changeType);
		
		BigDecimal taxRatio = (BigDecimal) sourceObject.get("taxratio");
		
		// If any of the three values is null, the payable is zero and taxbasis is left unset.
		if (null != assertValue && null != hireAssertValue && null != taxRatio) {
			BigDecimal taxbasis=BigDecimalUtil.multiplyObject(BigDecimalUtil.subtractObject(assertValue, hireAssertValue),taxRatio,2,4);
			targetObject.set("taxbasis", taxbasis);
			// Example: 1,000,000 value, 0 rental, ratio 0.7, rate 0.012 and 3 months give
			// 1,000,000 × 0.7 × 0.012 × 3 / 12 = 2100.00.
			return BigDecimalUtil.divideObject(
					assertValue.subtract(hireAssertValue).multiply(taxRatio).multiply(taxRate)
							.multiply(new BigDecimal(monthLength)),
					12, 2);
		} else {
			return BigDecimal.ZERO;
		}
	}


	protected void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject,Date skssqq,Date skssqz) {
		BigDecimal totalJmamount = BigDecimal.ZERO;
		BigDecimal currentpayable=targetObject.getBigDecimal("currentpayable");
		// Base for relief rows whose registerule is 1 or 2, read from the values getCurrentPayable
		// stored on the target.
		BigDecimal originalAmount = BigDecimalUtil.subtractObject(targetObject.getBigDecimal("assertvalue"),
				targetObject.getBigDecimal("rentalvalue"));
		DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection sourceJmEntity = sourceObject.getDynamicObjectCollection("entryentity");
		for (DynamicObject sourceJmObject : sourceJmEntity) {
			Date start = sourceJmObject.getDate("start");
			Date end = sourceJmObject.getDate("end");
			// Only relief rows whose start and end give a positive month count against the period
			// produce a target row.
			int minusMonths = getMinusMonths(start,end,skssqq,skssqz);
			if(minusMonths>0) {
				DynamicObject entry = entryentity.addNew();
				String registerule = sourceJmObject.getString("registerule");
				BigDecimal amount = sourceJmObject.getBigDecimal("entervalue");
				if ("1".equals(registerule) || "2".equals(registerule)) {
					BigDecimal registeretio = sourceJmObject.getBigDecimal("registeretio");
					amount = BigDecimalUtil.multiplyObject(originalAmount, registeretio, 2, 4);
				}
				entry.set("amount", amount);
				DynamicObject taxdeduction = sourceJmObject.getDynamicObject("taxdeduction");
				entry.set("jmcode", taxdeduction);
				BigDecimal jmamount = BigDecimal.ZERO;
				String deductiontype = taxdeduction.getString("deductiontype");
				BigDecimal taxrate = targetObject.getBigDecimal("taxrate");
				BigDecimal taxratio = targetObject.getBigDecimal("taxratio");
				boolean monthly = sourceJmObject.getBoolean("monthly");
				// Non-monthly rows of type 1 scale the amount by rate, ratio and months / 12. Type
				// 2 also applies the row's ratio. Other types stay zero. For example, 200,000 ×
				// 0.012 × 0.7 × 3 / 12 = 420.00.
				if (!monthly && !"6".equals(deductiontype)) {
					if ("1".equals(deductiontype)) {
						jmamount = amount.multiply(taxrate).multiply(taxratio).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(12), 2, BigDecimal.ROUND_HALF_UP);
					} else if ("2".equals(deductiontype)) {
						jmamount = amount.multiply(sourceJmObject.getBigDecimal("ratio")).multiply(taxrate).multiply(taxratio).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(12), 2, BigDecimal.ROUND_HALF_UP);
					}
				}else {
					// Monthly rows and type 6 use the monthly limit times months, capped at the
					// period's current payable.
					jmamount=BigDecimalUtil.multiplyObject(sourceJmObject.getBigDecimal("monthlimit"), new BigDecimal(minusMonths),2);
					jmamount=BigDecimalUtil.min(jmamount, currentpayable);
				}
				entry.set("jmamount", jmamount);
				totalJmamount = BigDecimalUtil.addObject(totalJmamount, jmamount);
				entry.set("start", sourceJmObject.get("start"));
				entry.set("end", sourceJmObject.get("end"));
				// Per-month relief, e.g. 420.00 over 3 months gives 140.00.
				BigDecimal yjmamount = BigDecimalUtil.divideObject(jmamount, minusMonths, 2);
				entry.set("yjmamount", yjmamount);
			}
			
		}
		// Sum of jmamount over every row added above.
		targetObject.set("currentjmamount", totalJmamount);
	}


}
