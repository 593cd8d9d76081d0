/*
 * Returns the distinct sbbid values of tcret_declare_main forms for one organisation and tax
 * office whose declare date lies in the month of a given date. Both public methods delegate to
 * query: queryYhsSbbIds adds an entry-row filter on the codes in YHS_TAX_TYPES, and querySbbIds
 * passes null in that slot.
 */
package kd.taxc.tcret.business.declare;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 财产行为税申报表（tcret_declare_main）查询
 */
public class TcretDeclareMainHelper {

    private static final String TCRET_DECLARE_MAIN = "tcret_declare_main";

    private static final List<String> YHS_TAX_TYPES = Arrays.asList("yhsac", "yhsaq");

    private TcretDeclareMainHelper() {
    }

    /**
     * 组织、主管税务机关在申报月份内的申报表id（sbbid）
     *
     * @param declaremonth 申报日期（yyyy-MM-dd），取其所在月份
     */
    public static List<Long> querySbbIds(String orgid, String taxoffice, String declaremonth) {
        return query(orgid, taxoffice, declaremonth, null);
    }

    /**
     * 同上，只取包含印花税（按次、按期）申报项目的申报表
     */
    public static List<Long> queryYhsSbbIds(String orgid, String taxoffice, String declaremonth) {
        return query(orgid, taxoffice, declaremonth, new QFilter("entryentity.taxtype", "in", YHS_TAX_TYPES));
    }

    private static List<Long> query(String orgid, String taxoffice, String declaremonth, QFilter extraFilter) {
        Date date = DateUtils.stringToDate(declaremonth);
        // orgid and taxoffice must be decimal strings; Long.valueOf throws NumberFormatException
        // on null or non-numeric text.
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter taxofficeFilter = new QFilter("taxauthority", "=", Long.valueOf(taxoffice));
        // Both ends are inclusive (>= and <=), built from the first and last dates of the parsed
        // date's month, so a form dated on either boundary day is kept.
        QFilter dateFilter = new QFilter("declaredate", ">=", DateUtils.getDayFirst(DateUtils.getFirstDateOfMonth(date)))
                .and(new QFilter("declaredate", "<=", DateUtils.getDayLast(DateUtils.getLastDateOfMonth(date))));
        // distinct keeps each sbbid once, in first-seen order, when several returned rows belong
        // to one form.
        return QueryServiceHelper.query(TCRET_DECLARE_MAIN, "sbbid", new QFilter[]{orgFilter, taxofficeFilter, dateFilter, extraFilter})
                .stream().map(d -> d.getLong("sbbid")).distinct().collect(Collectors.toList());
    }
}
