/*
 * Builds the property tax declaration rows for rented property. runEngine loads the source records
 * of the hire type and looks up the tax organization once. It turns each source into target rows
 * through the inherited initialObj, lets addXgm append extra rows keyed by itemMap, then saves
 * everything in one call and returns the rows. The inherited flow calls back into
 * getCurrentPayable, which sums the rent for the period and taxes it. It also calls setOtherValue,
 * which copies contract data and the rent entries that overlap the period, then computes
 * reductions. setJmAmount uses the currental value that getCurrentPayable stores on the same
 * target as its base for ratio-based reductions.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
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
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

/**
 * @description: 房产税-计算服务（出租房屋）
 */
public class FcsHireEngineServiceImpl extends AbstractEngine implements EngineService {
	public static final FcsTypeEnum TYPE = FcsTypeEnum.FCS_BY_HIRE;
	/**
	 * Fixed keys mapped to numeric ids, filled once by the static block and shared by every call;
	 * passed unchanged to addXgm.
	 */
	private static final Map<String, Long> itemMap = new HashMap<>();
	/**
	 * Reduction codes whose amount is recomputed with the ratio-only formula in setJmAmount,
	 * overriding the result chosen by deductiontype in the non-monthly branch.
	 */
	private static final List<String> JZJMCODE_LIST = Lists.newArrayList("08011707","08011708","08011709","08011710","08129917");

	static {
		itemMap.put("xgmnsr", 789806550519688192L);
		itemMap.put("gtgsh", 1381170168142543875L);
		itemMap.put("xxwlqy", 1381170168142542852L);
	}

	@Override
	public ApiResult runEngine(EngineModel model) {
		DynamicObject[] sourceObjects = queryData(model, TYPE);
		// 获取税务组织
		String orgid = model.getOrgId();
		// The organization is fetched once and reused for every source object; a non-numeric org
		// id makes Long.parseLong throw before anything is built.
		DynamicObject taxorg = (DynamicObject) TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.parseLong(orgid)).getData();
		List<DynamicObject> dynamicObjects = new ArrayList<>();
		for (DynamicObject sourceObject : sourceObjects) {
			List<DynamicObject> object = initialObj(taxorg, sourceObject, TYPE, model);
			// A null result from initialObj means the source yields no rows, so it is skipped
			// rather than added.
			if (null != object) {
				dynamicObjects.addAll(object);
			}
		}
		addXgm(model, dynamicObjects, TYPE, itemMap);
		// Saving after addXgm persists the appended rows in the same batch as the computed ones.
		SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
		return ApiResult.success(dynamicObjects);
	}

	@Override
	protected BigDecimal getCurrentPayable(BigDecimal taxRate, Date startdate, Date enddate, DynamicObject sourceObject, DynamicObject targetObject, DynamicObject entry, String tabKey) {
		// The rent is matched by the period label built from startdate alone; enddate plays no
		// part in picking the rent.
		BigDecimal rent = getCurrentRent(sourceObject,startdate);
		// Stored on the target so setJmAmount can read it back as the base for reductions entered
		// by ratio.
		targetObject.set("currental",rent);
		// 所属期应缴税额 = 所属期租金 × 税率
		return BigDecimalUtil.multiplyObject(rent,taxRate,2,4);
	}

	@Override
	protected void setOtherValue(DynamicObject taxorg, DynamicObject sourceObject, DynamicObject targetObject, Long orgId, String tabKey) {
		Date skssqq = targetObject.getDate("skssqq");
		Date skssqz = targetObject.getDate("skssqz");
		//取出申报周期月份数
		int skssqqzMonthDiff = DateUtils.getMonthDiff(skssqz, skssqq);
		// 租赁合同内容
		String fields = "leasecontractno,taxauthority,leaseetaxcode,leaseename,leasearea,contractstart,contractend";
		// Copies contract fields by name, so the target must declare each listed field.
		for (String field : fields.split(",")) {
			targetObject.set(field, sourceObject.get(field));
		}
		// 租金收入
		DynamicObjectCollection targetRententryentity = targetObject.getDynamicObjectCollection("rententryentity");
		DynamicObjectCollection sourcerententryentity = sourceObject.getDynamicObjectCollection("rententryentity");

		for (int i = 0; i < sourcerententryentity.size(); i++) {
			DynamicObject source = sourcerententryentity.get(i);
			Date startdate = source.getDate("startdate");
			Date enddate = source.getDate("enddate");
			List<String> periodList = DateUtils.getMonthBetween(startdate, enddate);
			// An entry is kept if any month from its start to its end, parsed as the first day of
			// that month, lies within skssqq..skssqz. For example, an entry running February to
			// April against an April–June period matches on April, so count is 1 and the entry is
			// copied.
			long count = periodList.stream().filter(s -> {
				Date date = DateUtils.stringToDate(s, "yyyy-MM");
				return !date.before(skssqq) && !date.after(skssqz);
			}).count();
			if (count > 0) {
				DynamicObject target = targetRententryentity.addNew();
				target.set("hirearea", source.get("hirearea"));
				target.set("rentincome", source.get("rentincome"));
				target.set("startdate", source.get("startdate"));
				target.set("enddate", source.get("enddate"));
				target.set("tenantry", source.get("tenantry"));
				target.set("hiretaxcode", source.get("hiretaxcode"));
			}
		}

		// 房产基础信息
		DynamicObject fcsbasicinfo = sourceObject.getDynamicObject("fcsbasicinfo");
		// Basic property info is optional; without it, number, name and fcsapanage stay unset on
		// the target.
		if(fcsbasicinfo != null) {
			targetObject.set("number",fcsbasicinfo.get("number")); // 房产编号
			targetObject.set("name",fcsbasicinfo.get("name")); // 房产名称
			targetObject.set("fcsapanage",fcsbasicinfo.get("basedatafield")); // 房产子目
		}
		// 纳税人识别号
		targetObject.set("unifiedsocialcode", TaxOrgUtil.getUnifiedsocialcode(taxorg));
		//设置纳税期限
		targetObject.set("taxlimit",sourceObject.get("fcsbyhirelimit"));
		// 享受减免
		setJmAmount(sourceObject,targetObject, skssqq, skssqz,skssqqzMonthDiff);
	}

	/**
	 * For each source reduction, two counts are taken. minusMonths is the months where the rental
	 * span, the reduction span and the period all overlap, minus the gap months. pererodMonths is
	 * the same count without the reduction span. For example, with a period from January to March,
	 * rent covering all three months and a reduction from February onward, minusMonths is 2 and
	 * pererodMonths is 3. A type "1" reduction is then amount × taxrate × 2 ÷ 3.
	 */
	private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz,int skssqqzMonthDiff) {
		BigDecimal totalJmamount = BigDecimal.ZERO;
		BigDecimal originalAmount = targetObject.getBigDecimal("currental");// 所属期租金
		//计算享受减免额
		DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection sourceJmEntity = sourceObject.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection sourceRententryEntity = sourceObject.getDynamicObjectCollection("rententryentity");
		// The list is sorted by start date, so its first entry's start and last entry's end give
		// the rental span used below.
		List<DynamicObject> rentalList = getRentalList(sourceRententryEntity, skssqq, skssqz);
		// 缺失月份数
		int missMonthCount = getMissMonthCount(rentalList);
		for (DynamicObject sourceJmObject : sourceJmEntity) {
			// 获取减免期间
			Date jmStart = sourceJmObject.getDate("start");
			Date jmEnd = sourceJmObject.getDate("end");
			Date minRentalStartDate = null, maxRentalEndDate = null;
			// With no overlapping rent entries, both counts stay zero and no reduction row is
			// created.
			if (EmptyCheckUtils.isNotEmpty(rentalList) ) {
				minRentalStartDate = rentalList.get(0).getDate("startdate");
				maxRentalEndDate = rentalList.get(rentalList.size() - 1).getDate("enddate");
			}
			int minusMonths = 0;
			int pererodMonths = 0;
			if (minRentalStartDate != null && maxRentalEndDate != null) {
				Date minEndDate = DateUtils.getMinDate(maxRentalEndDate, jmEnd, skssqz);
				Date maxStartDate = DateUtils.getMaxDate(minRentalStartDate, jmStart, skssqq);
				// 实际月份數
				minusMonths = DateUtils.monthOfD1MinusD2(minEndDate, maxStartDate) + 1 - missMonthCount;
				// 基准月份數
				minEndDate = DateUtils.getMinDate(maxRentalEndDate,  skssqz);
				maxStartDate = DateUtils.getMaxDate(minRentalStartDate, skssqq);
				pererodMonths = DateUtils.monthOfD1MinusD2(minEndDate, maxStartDate) + 1 - missMonthCount;
			}

			//减免录入规则处理，如果减免录入规则为收入比率或增值比率，直接取所属期租金*录入比率
			String registerule = sourceJmObject.getString("registerule");
			BigDecimal amount = sourceJmObject.getBigDecimal("entervalue");
			// Rules "1" and "2" replace the entered value with the period rent times registeretio.
			if ("1".equals(registerule) || "2".equals(registerule)) {
				BigDecimal registeretio = sourceJmObject.getBigDecimal("registeretio");
				amount = BigDecimalUtil.multiplyObject(originalAmount, registeretio, 2, 4);
			}
			// Only reductions that share at least one rented month with the period produce a row.
			if (minusMonths > 0) {
				DynamicObject entry = entryentity.addNew();
				entry.set("amount", amount);
				DynamicObject taxdeduction = sourceJmObject.getDynamicObject("taxdeduction");
				entry.set("jmcode", taxdeduction);
				BigDecimal jmamount = BigDecimal.ZERO;
				String deductiontype = taxdeduction.getString("deductiontype");
				BigDecimal taxrate = targetObject.getBigDecimal("taxrate");
				boolean monthly = sourceJmObject.getBoolean("monthly");
				//按月减免时取减免月限额，而非录入的减免金额
				if (!monthly) {
					//按固定值进行减免
					if("1".equals(deductiontype)){
						// Scales the amount by the share of the period's rented months that the
						// reduction covers, rounding half-up to two places.
						jmamount = amount.multiply(taxrate).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(pererodMonths), 2, RoundingMode.HALF_UP);
					}else if("2".equals(deductiontype)){//按比例减免，减免金额=录入金额×减免比例×税率×实际月份數÷基准月份數
						jmamount = amount.multiply(sourceJmObject.getBigDecimal("ratio")).multiply(taxrate).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(pererodMonths), 2, RoundingMode.HALF_UP);
					}else if("6".equals(deductiontype)){//直接减免
						// Type "6" ignores the entered amount and uses the monthly limit times the
						// covered months.
						jmamount = BigDecimalUtil.multiplyObject(sourceJmObject.getBigDecimal("monthlimit"), new BigDecimal(minusMonths), 2);
					}
					// 减按计入比例计算减免额
					if(JZJMCODE_LIST.contains(taxdeduction.getString("number"))){
						// For the listed codes, the result is amount × ratio × minusMonths ÷
						// pererodMonths, with no tax rate applied.
						jmamount = amount.multiply(sourceJmObject.getBigDecimal("ratio")).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(pererodMonths), 2, RoundingMode.HALF_UP);
					}
					// The per-month figure is the total reduction averaged over the covered
					// months.
					BigDecimal yjmamount = BigDecimalUtil.divideObject(jmamount, minusMonths, 2);
					entry.set("yjmamount", yjmamount);
				} else {
					// Monthly reductions take the monthly limit times the covered months whatever
					// the deduction type, and store the limit itself as the monthly amount.
					jmamount = BigDecimalUtil.multiplyObject(sourceJmObject.getBigDecimal("monthlimit"), new BigDecimal(minusMonths), 2);
					entry.set("yjmamount", sourceJmObject.getBigDecimal("monthlimit"));
				}
				entry.set("jmamount", jmamount);

				totalJmamount = BigDecimalUtil.addObject(totalJmamount, jmamount);
				entry.set("start", sourceJmObject.get("start"));
				entry.set("end", sourceJmObject.get("end"));
			}

		}
		// Sum of every row added above, or zero when no reduction overlaps.
		targetObject.set("currentjmamount", totalJmamount);
	}

	/**
	 * Adds, for each consecutive pair in the start-sorted list, the month difference between the
	 * next start and the previous end, minus one. A difference of 1 adds nothing; a difference of
	 * 3 adds 2. Fewer than two entries gives 0.
	 */
	private int getMissMonthCount(List<DynamicObject> rentalList) {
		int missMonthCount = 0;
		if (rentalList.size() >= 2) {
			for (int i = 0; i < rentalList.size() - 1; i++) {
				DynamicObject first = rentalList.get(i);
				DynamicObject second = rentalList.get(i + 1);
				int monthDiff = DateUtils.subtractDatesForMonth(second.getDate("startdate"), first.getDate("enddate"));
				missMonthCount = missMonthCount + monthDiff - 1;
			}
		}
		return missMonthCount;
	}

	private List<DynamicObject> getRentalList(DynamicObjectCollection sourceRententryEntity, Date skssqq, Date skssqz) {
		List<DynamicObject> rententryList = new ArrayList<>();
		for (DynamicObject rententry : sourceRententryEntity) {
			Date startdate = rententry.getDate("startdate");
			Date enddate = rententry.getDate("enddate");
			// The four checks swap the period and entry bounds in turn, so an entry that crosses
			// either edge of the period, covers the whole period or lies wholly inside it is kept.
			if (DateUtils.isEffectiveDate(skssqq, startdate, enddate)
					|| DateUtils.isEffectiveDate(skssqz, startdate, enddate)
					|| DateUtils.isEffectiveDate(startdate, skssqq, skssqz)
					|| DateUtils.isEffectiveDate(enddate, skssqq, skssqz)) {
				rententryList.add(rententry);
			}
		}
		// Sorting by start date is what getMissMonthCount and the span lookup in setJmAmount rely
		// on.
		rententryList.sort(Comparator.comparing(d -> d.getDate("startdate")));
		return rententryList;
	}

	/*
	 * 所属期租金
	 * */
	private BigDecimal getCurrentRent(DynamicObject sourceObject,Date date) {
		DynamicObjectCollection rententryentity = sourceObject.getDynamicObjectCollection("rententryentity");
		// Builds the period label from the source's fcsbyhirelimit and the given date. The method
		// then sums the rental of every sub-entry, across all rent entries, whose skperiod equals
		// that label, and returns zero when none match.
		String chinesePeriod = DateUtils.getChinesePeriod(sourceObject.getString("fcsbyhirelimit"), date);
		BigDecimal result = BigDecimal.ZERO;
		for (DynamicObject houseRentalAdd : rententryentity) {
			DynamicObjectCollection rentDetail = houseRentalAdd.getDynamicObjectCollection("subentryentity");
			for(DynamicObject object : rentDetail){
				if(object.getString("skperiod").equals(chinesePeriod)){
					result = result.add(object.getBigDecimal("rental"));
				}
			}
		}
		return result;
	}


}
