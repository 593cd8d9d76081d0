/*
 * Builds the property tax declaration rows for property taxed on its original value, through the
 * same pipeline as the hire engine: query, then initialObj per source, then addXgm, then one save.
 * getCurrentPayable computes a tax basis, scaled by the period's months out of 12, from the
 * original value minus the rented-out value, times taxratio, and returns that basis times the
 * rate. A change-detail entry, when given, overrides the values. setOtherValue copies descriptive
 * fields and then computes reductions from the assertvalue, rentalvalue and currentpayable already
 * on the target.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

/**
 * @description: 房产税-计算服务（按原值计税）
 */
public class FcsPriceEngineServiceImpl extends AbstractEngine implements EngineService {
	public static final FcsTypeEnum TYPE = FcsTypeEnum.FCS_BY_PRICE;
	/**
	 * Same fixed keys and ids as the hire engine, passed unchanged to addXgm.
	 */
	private static final Map<String, Long> itemMap = new HashMap<>();

	static {
		itemMap.put("xgmnsr", 789806550519688192L);
		itemMap.put("gtgsh", 1381170168142543875L);
		itemMap.put("xxwlqy", 1381170168142542852L);
	}

	@Override
	public ApiResult runEngine(EngineModel model) {
		DynamicObject[] sourceObjects = queryData(model, TYPE);
		List<DynamicObject> dynamicObjects = new ArrayList<>();
		// 获取税务组织
		String orgid = model.getOrgId();
		DynamicObject taxorg = (DynamicObject) TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.parseLong(orgid)).getData();
		for (DynamicObject sourceObject : sourceObjects) {
			List<DynamicObject> object = initialObj( taxorg,sourceObject, TYPE, model);
			if (null != object) {
				dynamicObjects.addAll(object);
			}
		}
		addXgm(model, dynamicObjects, TYPE, itemMap);
		SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
		return ApiResult.success(dynamicObjects);
	}

	@Override
	protected BigDecimal getCurrentPayable(BigDecimal taxRate, Date startdate, Date enddate, DynamicObject sourceObject, DynamicObject targetObject, DynamicObject entry,String tabKey) {
		// Adding one makes the count inclusive, so a month difference of 5 gives 6 months.
		int monthLength = DateUtils.getMonthDiff(enddate, startdate) + 1;
		BigDecimal assertValue = sourceObject.getBigDecimal("assertvalue");// 房产原值
		BigDecimal hireAssertValue = sourceObject.getBigDecimal("hireassertvalue");// 出租房产原值
		Date changeDate = sourceObject.getDate(TYPE.getChangedateKey());
		String changeType = sourceObject.getString("changetype");
		// A change-detail entry replaces both values with its bg fields.
		if(entry != null) {
			assertValue = entry.getBigDecimal("bgassertvalue");// 房产原值
			hireAssertValue = entry.getBigDecimal("bghireassertvalue");// 出租房产原值
		}
		// 没有变动日期或变动日期不在申报期间时，取变更明细的变动日期和类型
		if (changeDate == null || changeDate.compareTo(startdate) < 0 || changeDate.compareTo(enddate) > 0) {
			// When the source change date is missing or falls outside startdate..enddate, the
			// entry's change date and type are used, or both are cleared when there is no entry.
			if (entry != null) {
				changeDate = entry.getDate("bgdate");
				changeType = entry.getString("bgtype");
			} else {
				changeDate = null;
				changeType = null;
			}
		}
		// 设置原值和出租房产原值
		targetObject.set("assertvalue", assertValue);
		targetObject.set("rentalvalue", hireAssertValue);
		targetObject.set("changedate", changeDate);
		targetObject.set("changetype", changeType);
		BigDecimal taxRatio = (BigDecimal) sourceObject.get("taxratio");

		// If any of the three inputs is null, the payable is zero and taxbasis is left unset.
		if (null != assertValue && null != hireAssertValue && null != taxRatio) {
			BigDecimal amount = BigDecimalUtil.multiplyObject(BigDecimalUtil.subtractObject(assertValue, hireAssertValue), taxRatio, 10, 4);
			// For example, 1,000,000 minus 200,000, times a ratio of 0.7, gives 560,000. Over 6
			// months that is 560,000 × 6 ÷ 12 = 280,000.00, and at a rate of 0.012 the payable is
			// 3,360.00.
			BigDecimal taxBasis = BigDecimalUtil.divideObject(amount.multiply(new BigDecimal(monthLength)), 12, 2);
			targetObject.set("taxbasis", taxBasis);
			return BigDecimalUtil.multiplyObject(taxBasis,taxRate,2);
		}
		return BigDecimal.ZERO;
	}

	@Override
	protected void setOtherValue(DynamicObject taxorg, DynamicObject sourceObject, DynamicObject targetObject, Long orgId,String tabKey) {
		Date skssqq = targetObject.getDate("skssqq");
		Date skssqz = targetObject.getDate("skssqz");
		// taxratio is copied here because setJmAmount reads it back from the target.
		String fields = "taxpayer,number,name,fixassertnumber,fixassertunitcode,taxauthority,landnumber,detailaddr," +
				"buildingusage,acquiredate,area,taxratio";
		for (String field : fields.split(",")) {
			targetObject.set(field, sourceObject.get(field));
		}
		// 纳税人识别号
		targetObject.set("unifiedsocialcode", TaxOrgUtil.getUnifiedsocialcode(taxorg));
		targetObject.set("ownername", TaxOrgUtil.getTaxpayer(taxorg));
		//设置纳税期限
		targetObject.set("taxlimit",sourceObject.get("taxpaylimit"));
		// 享受减免
		setJmAmount(sourceObject, targetObject, skssqq, skssqz);
	}

	private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz) {
		BigDecimal totalJmamount = BigDecimal.ZERO;
		BigDecimal currentpayable = targetObject.getBigDecimal("currentpayable");
		BigDecimal originalAmount = BigDecimalUtil.subtractObject(targetObject.getBigDecimal("assertvalue"),
				targetObject.getBigDecimal("rentalvalue"));
		// 计算享受减免额
		DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection sourceJmEntity = sourceObject.getDynamicObjectCollection("entryentity");
		for (DynamicObject sourceJmObject : sourceJmEntity) {
			Date start = sourceJmObject.getDate("start");
			Date end = sourceJmObject.getDate("end");
			// Months where the reduction span overlaps skssqq..skssqz, as computed by the
			// inherited getMinusMonths; no row is added when this is zero.
			int minusMonths = getMinusMonths(start, end, skssqq, skssqz);
			if (minusMonths > 0) {
				DynamicObject entry = entryentity.addNew();
				// 减免录入规则处理，如果减免录入规则为收入比率或增值比率，直接取(房产原值-出租房产原值)*录入比率
				String registerule = sourceJmObject.getString("registerule");
				BigDecimal amount = sourceJmObject.getBigDecimal("entervalue");
				if ("1".equals(registerule) || "2".equals(registerule)) {
					BigDecimal registeretio = sourceJmObject.getBigDecimal("registeretio");
					// The ratio rules use the original value minus the rented-out value as their
					// base, not the tax basis.
					amount = BigDecimalUtil.multiplyObject(originalAmount, registeretio, 2, 4);
				}
				entry.set("amount", amount);
				DynamicObject taxdeduction = sourceJmObject.getDynamicObject("taxdeduction");
				entry.set("jmcode", taxdeduction);
				BigDecimal jmamount = BigDecimal.ZERO;
				String deductiontype = taxdeduction.getString("deductiontype");
				BigDecimal taxrate = targetObject.getBigDecimal("taxrate");// 税率
				BigDecimal taxratio = targetObject.getBigDecimal("taxratio");// 征收比例
				boolean monthly = sourceJmObject.getBoolean("monthly");
				// 按月减免或直接减免时取减免月限额，而非录入的减免金额
				if (!monthly && !"6".equals(deductiontype)) {
					// 按固定值进行减免
					if("1".equals(deductiontype)){
						// For example, an amount of 100,000 at a tax rate of 0.012 and a ratio of
						// 0.7 over 3 months gives 100,000 × 0.012 × 0.7 × 3 ÷ 12 = 210.00.
						// Deduction types other than 1, 2 and 6 stay zero on this path.
						jmamount = amount.multiply(taxrate).multiply(taxratio).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(12), 2,
								RoundingMode.HALF_UP);
					} else if ("2".equals(deductiontype)) {// 按比例减免，减免金额=录入金额×减免比例×税率×征收比例×实际月份數÷12
						jmamount = amount.multiply(sourceJmObject.getBigDecimal("ratio")).multiply(taxrate).multiply(taxratio).multiply
								(new BigDecimal(minusMonths)).divide(new BigDecimal(12), 2, RoundingMode.HALF_UP);
					}
				} else {
					// Monthly or type "6" reductions take the monthly limit times the covered
					// months, capped at the period's payable.
					jmamount = BigDecimalUtil.multiplyObject(sourceJmObject.getBigDecimal("monthlimit"), new BigDecimal(minusMonths), 2);
					jmamount = BigDecimalUtil.min(jmamount, currentpayable);

				}
				entry.set("jmamount", jmamount);
				totalJmamount = BigDecimalUtil.addObject(totalJmamount, jmamount);
				entry.set("start", sourceJmObject.get("start"));
				entry.set("end", sourceJmObject.get("end"));
				// The per-month figure is the reduction averaged over the covered months on every
				// path.
				BigDecimal yjmamount = BigDecimalUtil.divideObject(jmamount, minusMonths, 2);
				entry.set("yjmamount", yjmamount);
			}
		}
		// Sum of all added rows, or zero when no reduction overlaps the period.
		targetObject.set("currentjmamount", totalJmamount);
	}
}
