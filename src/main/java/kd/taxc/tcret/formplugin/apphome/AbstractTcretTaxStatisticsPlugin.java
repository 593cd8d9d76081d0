/*
 * Draws a ring chart of the month's tax split across stamp, property and land use tax. It reads
 * org, declaremonth and taxoffice from the parent view's page cache and loads the main declaration
 * records declared within that month. From those it collects declaration ids, falling back to a
 * tcvat_nsrxx id when sbbid is blank. Ids with any negative payable or relief amount are then
 * dropped. The subclasses turn the remaining ids into the total and the three per-tax figures.
 * When org or month is missing, or the total is null or zero, the empty-state panel is shown
 * instead of the chart.
 */
package kd.taxc.tcret.formplugin.apphome;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * 本期各税种纳税统计饼图
 */
public abstract class AbstractTcretTaxStatisticsPlugin extends AbstractFormPlugin {
	private static Log logger = LogFactory.getLog(AbstractTcretTaxStatisticsPlugin.class);
	/**
	 * Filled lazily by getParentPageCache; getSbbidList reads this field, not a local copy.
	 */
	private IPageCache parentPageCache;
	/**
	 * Payable and relief column names shared by the per-tax subtables queried in getIgnoreSbbSet.
	 */
	private static final String YBSE = "ybse";
	private static final String JMSE = "jmse";

	@Override
	public void afterCreateNewData(EventObject e) {
		refreshData();
	}

	private void refreshData() {
		// Resets visibility on every refresh, so an earlier empty state does not persist.
		getView().setVisible(Boolean.TRUE, "flexpanelap1");
		getView().setVisible(Boolean.FALSE, "typeemptypanel");
		IPageCache parentPageCache = getParentPageCache();
		// Without a parent view this returns with the chart panel visible but not filled.
		if (parentPageCache == null) {
			return;
		}
		String orgid = parentPageCache.get("org");
		String declaremonth = parentPageCache.get("declaremonth");
		if (orgid == null || declaremonth == null) {
			showNoDataImg();
			return;
		}
		// By now getParentPageCache has set the field that getSbbidList reads.
		List<String> sbbidList = getSbbidList(orgid, declaremonth);
		BigDecimal bqybtsehj = getHj(sbbidList);
		if (bqybtsehj == null || BigDecimal.ZERO.compareTo(bqybtsehj) == 0) {
			showNoDataImg();
			return;
		}
		PieChart chart = (PieChart) this.getControl("piechartap");
		// Clears old items so repeated refreshes do not stack series.
		chart.clearData();
		PieSeries series = chart.createSeries(
				ResManager.loadKDString("纳税统计", "AbstractTcretTaxStatisticsPlugin_0", "taxc-tcret", new Object[0]));

		// Each slice is rounded half up to 2 places and given a fixed colour.
		series.addData(new ItemValue(
				ResManager.loadKDString("印花税", "AbstractTcretTaxStatisticsPlugin_1", "taxc-tcret", new Object[0]),
				getYhs(sbbidList).setScale(2, RoundingMode.HALF_UP), "#3F82F1"));
		series.addData(new ItemValue(
				ResManager.loadKDString("房产税", "AbstractTcretTaxStatisticsPlugin_2", "taxc-tcret", new Object[0]),
				getFcs(sbbidList).setScale(2, RoundingMode.HALF_UP), "#4FCE9A"));
		series.addData(new ItemValue(ResManager.loadKDString("城镇土地使用税", "AbstractTcretTaxStatisticsPlugin_3", "taxc-tcret",
				new Object[0]), getTds(sbbidList).setScale(2, RoundingMode.HALF_UP), "#FEC035"));

		// Hides the slice labels and label lines in normal state; values show through the tooltip.
		Map<String, Object> itemNormalStyle = series.getItemNormalStyle();
		Map<String, Object> lableMap = new HashMap<>();
		lableMap.put("show", Boolean.FALSE);
		itemNormalStyle.put("label", lableMap);

		Map<String, Object> lableLineMap = new HashMap<>();
		lableLineMap.put("show", Boolean.FALSE);
		itemNormalStyle.put("labelLine", lableLineMap);
		// Inner and outer radius make the pie a ring, leaving the centre for the title.
		series.setRadius("50%", "70%");
		// Reflection may fail and return null, in which case the emphasis style is skipped.
		Map<String, Object> values = getValues(series);
		if (values != null) {
			setEmphasisLabel(values);
		}

		chart.setShowTooltip(true);

		chart.addTooltip("trigger", "item");
		chart.addTooltip("formatter", ResManager.loadKDString("{a} <br/>{b} : {c}元 ({d}%)",
				"AbstractTcretTaxStatisticsPlugin_4", "taxc-tcret", new Object[0]));

		chart.setLegendAlign(XAlign.right, YAlign.top);
		chart.setLegendPropValue("padding", new Integer[] { 0, 30, 0, 23 });

		// The title shows the total with thousand grouping and two or three decimals, e.g. 12345.6
		// as 12,345.60.
		chart.setName(new LocaleString(String.format(ResManager.loadKDString("合计%s",
				"AbstractTcretTaxStatisticsPlugin_5", "taxc-tcret", new Object[0]),
				BigDecimalUtil.format(bqybtsehj, ",##0.00#"))));
		chart.setShowTitle(true);
		chart.setTitleAlign(XAlign.center, YAlign.center);

		chart.refresh();
		this.getView().updateView("content");
	}

	private List<String> getSbbidList(String orgid, String declaremonth) {
		List<QFilter> filters = new ArrayList<>();
		// Works only after getParentPageCache has filled the field; a blank taxoffice means no tax
		// authority filter.
		String taxoffice = parentPageCache.get("taxoffice");
		// The org id must be numeric, or Long.parseLong throws NumberFormatException.
		filters.add(new QFilter("org", "=", Long.parseLong(orgid)));
		if (StringUtils.isNotBlank(taxoffice)) {
			filters.add(new QFilter("taxauthority", "=", Long.parseLong(taxoffice)));
		}
		// Any date within the month selects the whole month, from its first day to its last.
		Date date = DateUtils.stringToDate(declaremonth);
		Date start = DateUtils.getFirstDateOfMonth(date);
		Date end = DateUtils.getLastDateOfMonth(date);
		filters.add(new QFilter("declaredate", ">=", start).and("declaredate", "<=", end));
		// 本期申报表id
		DynamicObject[] allMainData = BusinessDataServiceHelper.load("tcret_declare_main", "id,sbbid",
				filters.toArray(new QFilter[0]));
		List<String> sbbidList = new ArrayList<>();

		for (DynamicObject allMainDatum : allMainData) {
			String sbbid = allMainDatum.getString("sbbid");
			if (StringUtils.isBlank(sbbid)) {
				// sbbid为空时，尝试从nsrxx中获取
				long id = allMainDatum.getLong("id");
				// Runs one query per main record with a blank sbbid and takes the first match's
				// id.
				DynamicObject[] nsrxx = BusinessDataServiceHelper.load("tcvat_nsrxx", "id", new QFilter[] {
						new QFilter("maindataid", "=", id)
				});
				if(nsrxx != null && nsrxx.length > 0) {
					sbbid = nsrxx[0].getString("id");
				}
			}
			// 都获取不到 就无法处理了
			if(StringUtils.isNotBlank(sbbid)) {
				sbbidList.add(sbbid);
			}
		}
		// 排除 取数为负的 不考虑
		Set<String> ignoreSbbSet = getIgnoreSbbSet(sbbidList);
		// Removes every id that any negative-amount check reported.
		sbbidList.removeAll(ignoreSbbSet);
		return sbbidList;
	}

	private void showNoDataImg() {
		getView().setVisible(Boolean.FALSE, "flexpanelap1");
		getView().setVisible(Boolean.TRUE, "typeemptypanel");
	}

	/**
	 * Sets hover styling that keeps labels and label lines hidden; the font settings are stored
	 * alongside.
	 */
	private void setEmphasisLabel(Map<String, Object> values) {
		Map<String, Object> itemStyle = (Map<String, Object>) values.get("itemStyle");
		Map<String, Object> emphasisMap = new HashMap<>();
		Map<String, Object> labelMap = new HashMap<>();
		Map<String, Object> textStyleMap = new HashMap<>();
		textStyleMap.put("fontSize", "24");
		textStyleMap.put("fontWeight", "bold");
		labelMap.put("show", Boolean.FALSE);
		labelMap.put("textStyle", textStyleMap);
		emphasisMap.put("label", labelMap);
		Map<String, Object> labelLineMap = new HashMap<>();
		labelLineMap.put("show", Boolean.FALSE);
		emphasisMap.put("labelLine", labelLineMap);
		itemStyle.put("emphasis", emphasisMap);
	}

	/**
	 * Reads the series' internal values map through reflection on kd.bos.form.chart.Series. Any
	 * failure is logged and yields null.
	 */
	private Map<String, Object> getValues(PieSeries series) {
		try {
			Class<?> clazz = Class.forName("kd.bos.form.chart.Series");
			Method getValues = clazz.getDeclaredMethod("getValues");
			getValues.setAccessible(true);
			return (Map<String, Object>) getValues.invoke(series, (Object[]) null);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	private IPageCache getParentPageCache() {

		// Looked up once and then reused; if there is no parent view it stays null and is retried
		// on the next call.
		if (parentPageCache == null) {
			IFormView parentView = this.getView().getParentView();
			if (parentView != null) {
				parentPageCache = parentView.getService(IPageCache.class);
			}
		}
		return parentPageCache;
	}

	/**
	 * 应纳税额或减免税额为负的申报表不参与统计
	 */
	private Set<String> getIgnoreSbbSet(List<String> sbbidList) {
		// Checks the summary table and four per-tax tables. An id with a negative payable or
		// relief amount in any of them is excluded.
		Set<String> ignoreSbbSet = new HashSet<>(4);
		// 申报信息合计应纳税额或合计减免税额为负
		DynamicObjectCollection ignoreSbbs = QueryServiceHelper.query("tcret_ccxws_info", "sbbid", new QFilter[] {
				new QFilter("sbbid", "in", sbbidList),
				new QFilter("hjybse", "<", BigDecimal.ZERO).or("hjjmse", "<", BigDecimal.ZERO)
		});
		ignoreSbbs.stream().map(dyo -> dyo.getString("sbbid")).forEach(ignoreSbbSet::add);
		// 印花税
		ignoreSbbs = QueryServiceHelper.query("tcret_ccxws_zb_yhs", "sbbid", new QFilter[] {
				new QFilter("sbbid", "in", sbbidList),
				new QFilter(YBSE, "<", BigDecimal.ZERO).or(JMSE, "<", BigDecimal.ZERO)
		});
		ignoreSbbs.stream().map(dyo -> dyo.getString("sbbid")).forEach(ignoreSbbSet::add);
		// 房产税（从租）
		ignoreSbbs = QueryServiceHelper.query("tcret_ccxws_zb_fcs_cz", "sbbid", new QFilter[] {
				new QFilter("sbbid", "in", sbbidList),
				new QFilter(YBSE, "<", BigDecimal.ZERO).or(JMSE, "<", BigDecimal.ZERO)
		});
		ignoreSbbs.stream().map(dyo -> dyo.getString("sbbid")).forEach(ignoreSbbSet::add);
		// 房产税（从价）
		ignoreSbbs = QueryServiceHelper.query("tcret_ccxws_zb_fcs_cj", "sbbid", new QFilter[] {
				new QFilter("sbbid", "in", sbbidList),
				new QFilter(YBSE, "<", BigDecimal.ZERO).or(JMSE, "<", BigDecimal.ZERO)
		});
		ignoreSbbs.stream().map(dyo -> dyo.getString("sbbid")).forEach(ignoreSbbSet::add);
		// 城镇土地使用税
		ignoreSbbs = QueryServiceHelper.query("tcret_ccxws_zb_tds", "sbbid", new QFilter[] {
				new QFilter("sbbid", "in", sbbidList),
				new QFilter(YBSE, "<", BigDecimal.ZERO).or(JMSE, "<", BigDecimal.ZERO)
		});
		ignoreSbbs.stream().map(dyo -> dyo.getString("sbbid")).forEach(ignoreSbbSet::add);
		return ignoreSbbSet;
	}

	/**
	 * Subclasses compute the chart total and each slice from the filtered ids, which may be an
	 * empty list.
	 */
	public abstract BigDecimal getHj(List<String> sbbidList);
	public abstract BigDecimal getYhs(List<String> sbbidList);
	public abstract BigDecimal getFcs(List<String> sbbidList);
	public abstract BigDecimal getTds(List<String> sbbidList);
}
