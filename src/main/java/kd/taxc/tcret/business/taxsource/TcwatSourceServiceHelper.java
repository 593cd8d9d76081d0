/*
 * Computes the tax on water drawn for a tax source, either as one flat row or as tiered rows that
 * split the period's draw across quantity bands. calculateWaterResourceDetails builds the rows,
 * calBqqsqgjl measures how much of the draw falls in a band, and createDetailRow prices each band.
 * calculateYnseForA sums the row amounts, while calculateYnseForB prices a draw from a config row
 * that getZszmConfig finds.
 */
package kd.taxc.tcret.business.taxsource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

public class TcwatSourceServiceHelper {

	private static BigDecimal zero = BigDecimal.ZERO;

	/**
	 * Used as the upper bound when measuring the last band, so that band takes all draw above the
	 * highest plan-based bound.
	 */
	private static BigDecimal max = new BigDecimal(Long.MAX_VALUE);

	public static BigDecimal calculateYnseForA(DynamicObject taxsource, BigDecimal sqljqsl, BigDecimal bqqsl) {
		// Rows are built with sbbid 0, and only their gqjse amounts are used.
		List<DynamicObject> objects = calculateWaterResourceDetails(0L, taxsource, sqljqsl, bqqsl);
		BigDecimal ynse = BigDecimal.ZERO;
		for (DynamicObject object : objects) {
			ynse = BigDecimalUtil.addObject(ynse, object.getBigDecimal("gqjse"));
		}
		
		return ynse;
	}

	/**
	 * A null config makes both factors zero, so the result is zero. With bqqsl 1000, lossrate 0.1
	 * and taxamount 0.5, the result is 1000 × 0.9 × 0.5 = 450.
	 */
	public static BigDecimal calculateYnseForB(DynamicObject zszmConfig, BigDecimal bqqsl) {
		// 适用税额，默认0
		BigDecimal syse = zszmConfig != null ? zszmConfig.getBigDecimal("taxamount") : BigDecimal.ZERO;
		// 损耗率，默认0
		BigDecimal lossrate = (zszmConfig != null ? zszmConfig.getBigDecimal("lossrate") : BigDecimal.ZERO);
		// 本期取水量 * (1-损耗率)
		BigDecimal calsource = BigDecimalUtil.multiplyObject(bqqsl, BigDecimalUtil.subtractObject(BigDecimal.ONE, lossrate),2,4);
		// (本期取水量 * (1-损耗率)) * 适用税额
		return BigDecimalUtil.multiplyObject(calsource, syse,2,4);
	}

	public static List<DynamicObject> calculateWaterResourceDetails(Long sbbid, DynamicObject taxsource, BigDecimal sqljqsl, BigDecimal bqqsl) {

		BigDecimal sysl = taxsource.getBigDecimal("sysl");
		List<DynamicObject> details = new ArrayList<>();
		// When qsxkzt is 0, the whole draw is priced in one row with both bounds zero; otherwise
		// it is split into bands built from jhnqsl.
		if ("0".equals(taxsource.getString("qsxkzt"))) {
			DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("tcwat_source_detail_tp");
			detail.set("sbbid", sbbid);
			// 取水量级（下限）
			detail.set("qslqjxx", zero);
			// 取水量级（上限）
			detail.set("qslqjsx", zero);
			detail.set("sysl", sysl);
			BigDecimal wblqszjs = taxsource.getBigDecimal("wblqszjs");
			detail.set("wblbsjs", wblqszjs);
			// 本期取水量
			detail.set("bqqsqgjl", bqqsl);
			// 计算
			detail.set("gqjse", BigDecimalUtil.setScale(sysl.multiply(wblqszjs).multiply(bqqsl), 2));
			// 输出
			details.add(detail);
		} else {
			// 取水量级（下限）
			BigDecimal qslStart = zero;
			// 计划内取水量
			BigDecimal jhnqsl = taxsource.getBigDecimal("jhnqsl");
			// 本期累计取水量
			BigDecimal bqljqsl = BigDecimalUtil.addObject(sqljqsl, bqqsl);

			// 取水量级（上限）
			BigDecimal qslEnd = jhnqsl;
			// 该计量等级计算中本期取水量
			BigDecimal bqqsqgjl = calBqqsqgjl(qslStart, qslEnd, sqljqsl, bqljqsl);
			// 一阶价格比值
			BigDecimal bl = BigDecimal.ONE;
			details.add(createDetailRow(sbbid, qslStart, qslEnd, sysl, bl, bqqsqgjl));

			// 下阶梯起点 上阶梯终点
			DynamicObjectCollection entryentity = taxsource.getDynamicObjectCollection("entryentity");
			// Each entry adds a band from the previous upper bound to jhnqsl × (1 + qslcjhbl),
			// priced with cjhbbs1, and keeps its cjhbbs2 for the final band. Each bound comes from
			// jhnqsl alone, so the bands only line up when the entries come in order of rising
			// qslcjhbl. With no entries, the final band uses ratio 1.
			for (DynamicObject entry : entryentity) {
				// 阶梯加征价格比值
				BigDecimal cjhbbs1 = entry.getBigDecimal("cjhbbs1");
				// 阶梯加征取水量比例
				BigDecimal qslcjhbl = entry.getBigDecimal("qslcjhbl");
				// 二阶价格比值
				bl = entry.getBigDecimal("cjhbbs2");

				// 取水量级（下限）= 上个终点
				qslStart = qslEnd;
				// 取水量级（上限）= 计划内取水量 * 取水量阶加比例 + 计划内取水量
				qslEnd = BigDecimalUtil.addObject(jhnqsl.multiply(qslcjhbl), jhnqsl);
				// 该计量等级计算中本期取水量
				bqqsqgjl = calBqqsqgjl(qslStart, qslEnd, sqljqsl, bqljqsl);
				// 一阶阶梯
				details.add(createDetailRow(sbbid, qslStart, qslEnd, sysl, cjhbbs1, bqqsqgjl));
			}

			// 极大二阶阶梯
			bqqsqgjl = calBqqsqgjl(qslEnd, max, sqljqsl, bqljqsl);
			// Example: jhnqsl 100, one entry with qslcjhbl 0.2, sqljqsl 90 and bqqsl 50 give
			// bqljqsl 140 and bands [0,100], [100,120] and above 120, holding 10, 20 and 20, which
			// add back to 50. The last row stores zero as its upper bound.
			details.add(createDetailRow(sbbid, qslEnd, zero, sysl, bl, bqqsqgjl));
		}

		return details;
	}

	/**
	 * 解析地表取水A、B - 明细
	 * @param sbbid
	 * @param waterResource
	 * @return
	 */
	public static List<DynamicObject> calculateWaterResourceDetails(Long sbbid, DynamicObject waterResource) {
		// Loads the registration named by taxsource_id, and takes the cumulative and period draw
		// from the given record.
		DynamicObject taxsource = BusinessDataServiceHelper.loadSingle(waterResource.getLong("taxsource_id"), "tdm_water_source_dj");
		BigDecimal sqljqsl = waterResource.getBigDecimal("sqljqsl");
		BigDecimal bqqsl = waterResource.getBigDecimal("bqqsl");
		return calculateWaterResourceDetails(sbbid, taxsource, sqljqsl, bqqsl);
	}

	private static DynamicObject createDetailRow(Long sbbid, BigDecimal qslqjxx, BigDecimal qslqjsx,
			BigDecimal sysl, BigDecimal wblbsjs, BigDecimal bqqsqgjl) {
		DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("tcwat_source_detail_tp");
		detail.set("sbbid", sbbid);
		detail.set("qslqjxx", qslqjxx);
		detail.set("qslqjsx", qslqjsx);
		detail.set("sysl", sysl);
		detail.set("wblbsjs", wblbsjs);
		detail.set("bqqsqgjl", bqqsqgjl);
		detail.set("gqjse", BigDecimalUtil.setScale(sysl.multiply(wblbsjs).multiply(bqqsqgjl), 2));
		return detail;
	}

	/**
	 * 计算该计量等级计算中本期取水量
	 * 
	 * @param qslStart
	 *            计量等级水量（下限）
	 * @param qslEnd
	 *            计量等级水量（上限）
	 * @param sqljqsl
	 *            上期累计取水量
	 * @param bqljqsl
	 *            本期累计取水量
	 * @return
	 */
	private static BigDecimal calBqqsqgjl(BigDecimal qslStart, BigDecimal qslEnd, BigDecimal sqljqsl,
			BigDecimal bqljqsl) {
		// 无效
		if (qslEnd.compareTo(sqljqsl) < 0 || qslStart.compareTo(bqljqsl) > 0) {
			// The band and the range [sqljqsl, bqljqsl] do not overlap, so no draw counts here.
			return zero;
		}

		// qslStart属于 [sqljqsl, qslEnd],取qslStart大的一方;
		// qslEnd属于[qslStart, bqljqsl],取qslEnd小的一方
		BigDecimal start = BigDecimalUtil.max(qslStart, sqljqsl);
		// The share is the overlap length: for band [100,120] with sqljqsl 90 and bqljqsl 140, it
		// is min(120,140) − max(100,90) = 20, and a band touching the range at one point gives 0.
		BigDecimal end = BigDecimalUtil.min(qslEnd, bqljqsl);
		return BigDecimalUtil.subtractObject(end, start);
	}

	public static DynamicObject getZszmConfig(DynamicObject zszm, DynamicObject taxsource) {
		if (zszm == null || taxsource == null) {
			return null;
		}

		// The source is reloaded by key and entity name so that entryentity1 is read from stored
		// data. The first row whose zszm id matches is returned, or null if no row matches.
		taxsource = BusinessDataServiceHelper.loadSingle(taxsource.getPkValue(), taxsource.getDataEntityType().getName());
		DynamicObjectCollection entryentity1 = taxsource.getDynamicObjectCollection("entryentity1");
		for (DynamicObject object : entryentity1) {
			if (zszm.getLong("id") == object.getDynamicObject("zszm").getLong("id")) {
				return object;
			}
		}
		return null;
	}

}
