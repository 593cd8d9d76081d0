package kd.taxc.tcret.formplugin.taxsource.hbs;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.utils.HbsUtils;

/**
 * The tab pages of the air/water batch entry (HbsTaxSourceInfoFormPlugin): tcret_one_air_jcjsf,
 * tcret_two_air_cpwxsf, tcret_third_air_wlhsf, tcret_fourth_water_psdcyl and tcret_five_qc_cycsf.
 * The parent hands them its custom params plus fromno, the hosting tab; the tab's place gives the
 * template ("1" to "5", templatefrom) under which the parent keeps the page's rows. On a draft
 * (temporarystorage) the page shows the draft rows of that template for the org and month of the
 * params; otherwise it lists the pollution base data rows of its template that are valid in the
 * parent's month and not yet collected for it.
 */
public class HbsAirWaterTabFormPlugin extends AbstractFormPlugin {

    /**
     * The list order sets the template number: the index plus one, so "first" gives "1" and "five"
     * gives "5". An unknown fromno has index -1 and gives "0". "0" has no fields and no base
     * filter, so the page stays empty.
     */
    private static final List<String> TAB_KEYS = Lists.newArrayList("first", "second", "third", "fourth", "five");
    private static final String ENTRYENTITY = "entryentity";
    private static final String TP_FIELDS = "id,number1,pfksszgswjg,number,pfknum,name,wrwlb,swrzl,wrwname,wrwmc,zszm,wrwpfljsff,startdate,enddate,wrwpfl,wrwdlz,wrwdls,dwse,ynse,jmxzdmhxmmc,jmbl,jmse,bqyjse,bqybtse,testreport";
    /**
     * A template's own fields, which the parent adds to the draft rows beside entryToObject3; a
     * draft keeps fqfspfl and ydndz under other names.
     */
    private static final Map<String, List<String>> TEMPLATE_FIELDS = new HashMap<>();
    /**
     * Maps a template field to the column that holds it in a draft. Fields not listed here are
     * read under their own name.
     */
    private static final Map<String, String> TP_NAMES = new HashMap<>();

    static {
        TEMPLATE_FIELDS.put("1", Lists.newArrayList("execstandard", "bzndz", "fqfspfl", "scndz", "ydndz", "zgndz"));
        TEMPLATE_FIELDS.put("2", Lists.newArrayList("execstandard", "bzndz", "wrwdw", "jsjcdw", "jsjc", "syxs", "cwxs", "pwxs", "hsz"));
        TEMPLATE_FIELDS.put("3", Lists.newArrayList("execstandard", "bzndz"));
        TEMPLATE_FIELDS.put("4", Lists.newArrayList("execstandard", "bzndz", "fqfspfl", "sdcbbs"));
        TEMPLATE_FIELDS.put("5", Lists.newArrayList("qcwrwdw", "qcpwxs", "tzl"));
        TP_NAMES.put("fqfspfl", "emissions");
        TP_NAMES.put("ydndz", "yjndz");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Falls back to statusTest only when status is absent.
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");
        // fromno is looked up as given, so it must match a key exactly.
        String template = String.valueOf(TAB_KEYS.indexOf(customParams.get("fromno")) + 1);
        if ("temporarystorage".equals(status)) {
            showTpListData(customParams.get("orgid"), customParams.get("month"), template);
        } else if (getView().getParentView() != null) {
            IDataModel parent = getView().getParentView().getModel();
            showListData((DynamicObject) parent.getValue("org"), (Date) parent.getValue("taxmonth"), template);
        }
    }

    /**
     * The draft is keyed on org and month, which the parent locks; the month param arrives as text.
     */
    private void showTpListData(Object orgId, Object taxMonth, String template) {
        List<String> fields = TEMPLATE_FIELDS.get(template);
        // An absent org, month or template leaves the entry with no rows.
        if (orgId == null || taxMonth == null || fields == null) {
            return;
        }
        // For template "4" this selects TP_FIELDS plus execstandard, bzndz, emissions and sdcbbs.
        String selectProperties = TP_FIELDS + "," + fields.stream().map(f -> TP_NAMES.getOrDefault(f, f)).collect(Collectors.joining(","));
        // The org param may come as a number or as text. Text that is not numeric throws
        // NumberFormatException.
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId.toString()));
        QFilter taxMonthFilter = new QFilter("month", "=", DateUtils.stringToDate(taxMonth.toString()));
        QFilter templateFilter = new QFilter("templatefrom", "=", template);
        DynamicObject[] rows = BusinessDataServiceHelper.load(HbsUtils.TDM_POLLUTE_AIRWATER_TP, selectProperties, new QFilter[]{orgFilter, taxMonthFilter, templateFilter});
        IDataModel model = getModel();
        // All rows are created and filled between beginInit and endInit. The grid is then
        // refreshed once through updateView.
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRYENTITY, rows.length);
        for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
            HbsUtils.entryToObject4(model, rows[rowIndex], rowIndex);
            for (String field : fields) {
                // Reads the draft under its column name and writes to the page field of the
                // template name.
                model.setValue(field, rows[rowIndex].get(TP_NAMES.getOrDefault(field, field)), rowIndex);
            }
        }
        model.endInit();
        getView().updateView(ENTRYENTITY);
    }

    /**
     * Tab titles name the rows of tabs 1, 4 and 5: monitored (201, 202) first- and second-class
     * water and air, pH/colour/coliform/chlorine water (303), and livestock, small business and
     * tertiary industry (304). The methods of tabs 2 and 3 are named nowhere, so their rows are
     * entered by hand.
     */
    private static QFilter baseDataFilter(String template) {
        // Templates "2" and "3" get null, so showListData adds no rows for them.
        switch (template) {
            case "1":
                // Matches method 201 or 202, together with either class 102 or kind 301 or 302.
                return new QFilter("entryentity.wrwpfljsff.number", "in", new String[]{"201", "202"})
                        .and(new QFilter("entryentity.wrwlb.number", "=", "102").or(new QFilter("entryentity.swrwzl.number", "in", new String[]{"301", "302"})));
            case "4":
                return new QFilter("entryentity.swrwzl.number", "=", "303");
            case "5":
                return new QFilter("entryentity.swrwzl.number", "=", "304");
            default:
                return null;
        }
    }

    /**
     * Rows whose outlet and pollutant already have a record for the month are left out, as the
     * parent's save refuses them.
     */
    private void showListData(DynamicObject org, Date taxMonth, String template) {
        QFilter filter = baseDataFilter(template);
        if (org == null || taxMonth == null || filter == null) {
            return;
        }
        filter.and(QFilter.of("enable=? and org=?", "1", org.getLong("id")));
        // Valid in the month means the start is on or before it, and the end is on or after it or
        // empty. A row with no end date therefore stays listed for every later month.
        filter.and(new QFilter("startdate", "<=", taxMonth).and(new QFilter("enddate", ">=", taxMonth)).or(new QFilter("startdate", "<=", taxMonth).and(new QFilter("enddate", "is null", null))));
        DynamicObjectCollection datas = QueryServiceHelper.query(HbsUtils.TCRET_POLLUTION_BASEDATA, HbsUtils.SELECT_FIELDS, new QFilter[]{filter});
        QFilter[] collectedFilters = new QFilter[]{new QFilter("org", "=", org.getLong("id")), new QFilter("month", "=", taxMonth)};
        // The key pairs the base data id with the pollutant id: id 11 with pollutant 22 gives
        // "11,22".
        Set<String> collected = QueryServiceHelper.query(HbsUtils.TDM_POLLUTION_AIR_WATER, "number1,wrwmc", collectedFilters).stream()
                .map(s -> s.getLong("number1") + "," + s.getLong("wrwmc")).collect(Collectors.toSet());
        // Only the pollutant rows already collected are dropped. Other pollutants of the same
        // outlet stay listed.
        datas.removeIf(s -> collected.contains(s.getLong("id") + "," + s.getLong("entryentity.wrwmc")));
        IDataModel model = getModel();
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRYENTITY, datas.size());
        for (int rowIndex = 0; rowIndex < datas.size(); rowIndex++) {
            HbsUtils.entryToObject2(model, datas.get(rowIndex), rowIndex);
            // bzndz is set here on top of what entryToObject2 fills.
            model.setValue("bzndz", datas.get(rowIndex).get("entryentity.bzndz"), rowIndex);
        }
        model.endInit();
        getView().updateView(ENTRYENTITY);
    }
}
