/*
 * Builds urban land use tax declaration rows. runEngine loads the land-use source records through
 * the inherited queryData and looks up the tax organization once. It turns each record into zero
 * or more target rows with initialObj, appends the small-scale taxpayer extension rows, then saves
 * everything in one call. The base class calls back into getCurrentPayable for the payable amount
 * and into setOtherValue for the copied fields and relief. setJmAmount reads "occupylandarea" and
 * "taxstandard" from the target row, and only getCurrentPayable writes those two fields here, so
 * relief is correct only after getCurrentPayable has filled the same row.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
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
 * 土地使用税(城镇土地使用税)计算逻辑
 */
public class FcsTdsEngineServiceImpl extends AbstractEngine implements EngineService {

	/**
	 * Passed to queryData, initialObj and addXgm so that all three work on land use tax data, and
	 * used to read this tax's change-date field name.
	 */
	public static final FcsTypeEnum TYPE = FcsTypeEnum.TDS;
	/**
	 * Maps three keys to fixed item ids that are handed to addXgm for the extension rows; it is
	 * filled once in the static block and never changed afterwards.
	 */
	private static final Map<String,  Long> itemMap = new HashMap<>(3);

	static {
		itemMap.put("xgmnsr", 789806569586996224L);
		itemMap.put("gtgsh", 1381170168150931456L);
		itemMap.put("xxwlqy", 1381170168150932480L);
	}

	@Override
	public ApiResult runEngine(EngineModel model) {
		// 查询城镇土地使用税（土地使用信息）数据
		DynamicObject[] sourceObjects = queryData(model, TYPE);
		List<DynamicObject> dynamicObjects = new ArrayList<>();
		String orgid = model.getOrgId();
		// The org id string must parse as a long; the tax organization fetched here is shared by
		// every initialObj call below.
		DynamicObject taxorg = (DynamicObject) TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.parseLong(orgid)).getData();
		for (DynamicObject sourceObject : sourceObjects) {
			List<DynamicObject> object = initialObj(taxorg, sourceObject, TYPE, model);
			// initialObj may return null, and then the record adds no rows; otherwise one record
			// can add several rows.
			if(null != object){
				dynamicObjects.addAll(object);
			}
		}
		// 新增小规模纳税人的扩展数据
		addXgm(model, dynamicObjects, TYPE, itemMap);

		// One save covers the rows built from source records and the extension rows appended by
		// addXgm.
		SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
		return ApiResult.success(dynamicObjects);
	}

	/**
	 * 获取应纳税款
	 * @param taxRate 税率
	 * @param startdate 所属期起
	 * @param enddate 所属期止
	 * @param sourceObject 源始数据
	 * @param targetObject 目标数据
	 * @param entry 发生变更是变更数据对象
	 * @param tabKey
	 * @return 应纳税款
	 */
	@Override
	protected BigDecimal getCurrentPayable(BigDecimal taxRate, Date startdate, Date enddate, DynamicObject sourceObject, DynamicObject targetObject, DynamicObject entry, String tabKey) {
		// Adding one makes the count include both the start and the end month, so a January to
		// June period counts as six months.
		int monthLength = DateUtils.getMonthDiff(enddate, startdate) + 1;
		// 占用土地面积
		BigDecimal landArea = sourceObject.getBigDecimal("landarea");
		// 税额标准
		BigDecimal taxStandard = sourceObject.getBigDecimal("taxstandard");
		// 土地等级
		String landlevel = sourceObject.getString("level");
		// 变更日期
		Date changeDate = sourceObject.getDate(FcsTypeEnum.TDS.getChangedateKey());
		String changeType = sourceObject.getString("changetype");
		// 发生变更，数据从变更记录中获取
		if(entry != null){
			// When a change entry is given, its area, tax standard and level replace the source
			// record's values for the whole period.
			landArea = entry.getBigDecimal("bglandarea");
			taxStandard = entry.getBigDecimal("bgtaxstandard");
			landlevel = entry.getString("bglevel");
		}
		// 若变更日期为空或不在所属期内，则取变更记录中的变更日期和变更类型
		if (changeDate == null || changeDate.compareTo(startdate) < 0 || changeDate.compareTo(enddate) > 0){
			if (entry != null){
				changeDate = entry.getDate("bgdate");
				changeType = entry.getString("bgtype");
			} else {
				changeDate = null;
				changeType = null;
			}
		}
		// 占用土地面积(m²)
		targetObject.set("occupylandarea", landArea);
		// 计税基础，(占用土地面积*月数/12月)
		BigDecimal taxBasis = BigDecimalUtil.divideObject(landArea.multiply(new BigDecimal(monthLength)),12,2);
		// Rounded to two decimals; for example 1200 m² over 6 months gives 1200 × 6 / 12 = 600.00.
		targetObject.set("taxbasis", taxBasis );
		// 税额标准
		targetObject.set("taxstandard", taxStandard);
		// 土地等级
		targetObject.set("landlevel", landlevel);
		// 变更日期
		targetObject.set("changedate", changeDate);
		// The payable is computed from area × standard × months and divided by 12 only at the end,
		// so it is rounded once rather than on top of the rounded taxBasis; for example 1200 × 2 ×
		// 6 / 12 = 1200.00.
		targetObject.set("changetype", changeType);
		// 计算应纳税额 (计税基础*税额标准)
		return BigDecimalUtil.divideObject(landArea.multiply((taxStandard).multiply(new BigDecimal(monthLength))),12,2);
	}

	/**
	 * 获取其余字段
	 * @param taxorg         纳税主体对象
	 * @param sourceObject   申报源数据
	 * @param targetObject      申报表数据
	 */
	@Override
	protected void setOtherValue(DynamicObject taxorg, DynamicObject sourceObject, DynamicObject targetObject, Long orgId, String tabKey) {
		// 计算月数
		Date skssqq = targetObject.getDate("skssqq");
		Date skssqz = targetObject.getDate("skssqz");
		// This is the month difference of the target row's own period dates, with no extra month
		// added, unlike getCurrentPayable.
		int monthDiff = DateUtils.getMonthDiff(skssqz, skssqq);
		// 从源数据中直接获取的数据
		String fields = "tdsapanage,taxpayertype,number,name,fixassertnumber,fixassertunitcode,parcelcode,landnature,landobtainway,"
				+ "landpurpose,taxauthority,detailaddr,obtaintime,price";
		// Each name must exist with the same meaning on source and target; the list is split on
		// bare commas, so it must not contain spaces.
		for (String field : fields.split(",")) {
			targetObject.set(field, sourceObject.get(field));
		}
		// 统一社会信用代码
		targetObject.set("unifiedsocialcode", TaxOrgUtil.getUnifiedsocialcode(taxorg));
		// 纳税人名称
		targetObject.set("ownername", TaxOrgUtil.getTaxpayer(taxorg));
		// 征期
		targetObject.set("taxlimit", sourceObject.get("taxtimelimit"));
		// 本期减免金额
		setJmAmount(sourceObject, targetObject, skssqq, skssqz, monthDiff);
	}

	/**
	 * 设置减免信息
	 * @param sourceObject  源数据
	 * @param targetObject     目标申报表对象
	 * @param skssqq   所属期起
	 * @param skssqz   所属期止
	 * @param monthDiff 所属期月数
	 */
	private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz, int monthDiff) {
		// The total starts at zero, so a record with no relief line in the period sets
		// currentjmamount to 0.
		BigDecimal totalJmamount = BigDecimal.ZERO;
		// This is the occupied area already set by getCurrentPayable, which may come from a change
		// entry; it is the base for ratio-based relief area.
		BigDecimal originalAmount = targetObject.getBigDecimal("occupylandarea");

		DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection sourceEntity = sourceObject.getDynamicObjectCollection("entryentity");

		for (DynamicObject object : sourceEntity) {
			Date start = object.getDate("start");
			Date end = object.getDate("end");
			// getMinusMonths gives the months the relief span shares with the period; when the
			// result is zero or less, no entry is added and the line adds nothing to the total.
			int minusMonths = getMinusMonths(start, end, skssqq, skssqz);
			if(minusMonths > 0){
				DynamicObject entry = entryentity.addNew();
				String registerule = object.getString("registerule");
				BigDecimal amount = object.getBigDecimal("entervalue");
				// Rules "1" and "2" derive the relief area as occupied area × registered ratio, so
				// an area of 1000 with a ratio of 0.3 gives 300; any other rule keeps the entered
				// value.
				if ("1".equals(registerule) || "2".equals(registerule)){
					BigDecimal registeretio = object.getBigDecimal("registeretio");
					amount = BigDecimalUtil.multiplyObject(originalAmount, registeretio,2,4);
				}
				entry.set("amount", amount);

				// 减免代码
				DynamicObject taxdeduction = object.getDynamicObject("taxdeduction");
				entry.set("jmcode", taxdeduction);

				// 本期减免金额
				BigDecimal jmamount = BigDecimal.ZERO;
				// Each relief line needs a deduction code; its deductiontype picks the formula,
				// and any type other than "1", "2" or "6" leaves the relief at zero.
				String deductiontype = taxdeduction.getString("deductiontype");
				BigDecimal taxstandard = targetObject.getBigDecimal("taxstandard");
				// For type 1, a relief area of 300 at standard 2 over 6 months gives 300 × 2 × 6 /
				// 12 = 300.00, rounded half up.
				if ("1".equals(deductiontype)){
					// 减免面积 * 税额标准 * 月数/12月
					jmamount = amount.multiply(taxstandard).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(12),2,BigDecimal.ROUND_HALF_UP);
				} else if ("2".equals(deductiontype)){
					// 减免面积 * 减免比例 * 税额标准 * 月数/12月
					jmamount = amount.multiply(object.getBigDecimal("ratio")).multiply(taxstandard).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(12),2,BigDecimal.ROUND_HALF_UP);
				} else if ("6".equals(deductiontype)){
					// 月减免金额 * 月数
					jmamount = BigDecimalUtil.multiplyObject(object.getBigDecimal("monthlimit"), new BigDecimal(minusMonths), 2);
				}
				// The amount stored on the entry is the same value that is added into the period
				// total below.
				entry.set("jmamount", jmamount);
				// 求和
				totalJmamount = BigDecimalUtil.addObject(totalJmamount, jmamount);

				// 开始日期
				entry.set("start", object.get("start"));
				// 结束日期
				entry.set("end", object.get("end"));
				// 月均减免金额
				BigDecimal yjmamount = BigDecimalUtil.divideObject(jmamount,minusMonths,2);
				// minusMonths is above zero inside this branch, so the division is defined; for
				// example 300.00 over 6 months gives 50.00.
				entry.set("yjmamount", yjmamount);
			}
		}
		// 本期减免金额，所属期内减免额总和
		targetObject.set("currentjmamount", totalJmamount);
	}
}
