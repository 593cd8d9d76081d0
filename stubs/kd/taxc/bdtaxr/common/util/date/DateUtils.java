// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.constant.TaxConstant;

/**
 * Date helpers of the tax module. Period codes ("tax limits"): month, season (quarter), halfyear,
 * year; anything else is a per-time period. Period bounds are whole days at 00:00.
 * Period maps use the keys skssqq/skssqz (getSkssqzMap...) or startDate/endDate (getPeriodByTaxLimit...).
 */
public class DateUtils {

    public static final String YYYYMMDD_CHINESE = "yyyy\u5e74MM\u6708dd\u65e5";

    private static final String DATE = "yyyy-MM-dd";
    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-MM",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};

    // ---- formatting and parsing ----

    /** "yyyy-MM-dd"; a text is read as a date first; null gives null. */
    public static String format(Object date) {
        return format(date, DATE);
    }

    public static String format(Object date, String pattern) {
        if (date == null) {
            return null;
        }
        Date d = date instanceof Date ? (Date) date : stringToDate(String.valueOf(date));
        return d == null ? String.valueOf(date) : new SimpleDateFormat(pattern).format(d);
    }

    /** "yyyy-MM". */
    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    /** Reads "yyyy-MM-dd" (also with a time, "yyyy-MM", "yyyy/MM/dd", "yyyyMMdd"); blank or unreadable gives null. */
    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String s = text.trim();
        for (String pattern : PARSE_PATTERNS) {
            Date d = parseWhole(s, pattern);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return parseWhole(text.trim(), pattern);
    }

    public static Date stringToDate2(String text) {
        return stringToDate(text);
    }

    private static Date parseWhole(String s, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s, pos);
        return d != null && pos.getIndex() == s.length() ? d : null;
    }

    // ---- fields ----

    public static int getYearOfDate(Date date) {
        return cal(date).get(Calendar.YEAR);
    }

    /** 1..12. */
    public static int getMonthOfDate(Date date) {
        return cal(date).get(Calendar.MONTH) + 1;
    }

    public static int getDayOfDate(Date date) {
        return cal(date).get(Calendar.DAY_OF_MONTH);
    }

    // ---- shifting and day bounds ----

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /** The day at 00:00:00.000. */
    public static Date trunc(Date date) {
        return date == null ? null : dayStart(cal(date)).getTime();
    }

    public static Date getDayFirst(Date date) {
        return trunc(date);
    }

    /** The day at 23:59:59.999. */
    public static Date getDayLast(Date date) {
        return add(add(trunc(date), Calendar.DAY_OF_MONTH, 1), Calendar.MILLISECOND, -1);
    }

    // ---- period bounds (whole days at 00:00) ----

    public static Date getFirstDateOfMonth(Date date) {
        return periodStart(date, 1);
    }

    public static Date getLastDateOfMonth(Date date) {
        return periodEnd(date, 1);
    }

    public static Date getLastDateOfMonth1(Date date) {
        return getLastDateOfMonth(date);
    }

    public static Date getLastDateOfMonth2(Date date) {
        return getLastDateOfMonth(date);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return periodStart(date, 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return periodEnd(date, 3);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return periodStart(date, 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return periodEnd(date, 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return periodStart(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return periodEnd(date, 12);
    }

    /** First day of the month that lies {@code months} months from the date's month. */
    public static Date getMinDateBeforeSomeMonth(Date date, int months) {
        return getFirstDateOfMonth(addMonth(date, months));
    }

    /** Last day of the month that lies {@code months} months from the date's month. */
    public static Date getMaxDateBeforeSomeMonth(Date date, int months) {
        return getLastDateOfMonth(addMonth(date, months));
    }

    public static boolean isFirstMonthWithinSeason(Date date) {
        return (getMonthOfDate(date) - 1) % 3 == 0;
    }

    public static boolean isFirstMonthWithinYear(Date date) {
        return getMonthOfDate(date) == 1;
    }

    // ---- comparing ----

    /** Months from {@code start}'s month to {@code end}'s month (days ignored): Jan..Mar gives 2. */
    public static int getMonthDiff(Date end, Date start) {
        Calendar e = cal(end);
        Calendar s = cal(start);
        return (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH);
    }

    public static int monthOfD1MinusD2(Date d1, Date d2) {
        return getMonthDiff(d1, d2);
    }

    public static int subtractDatesForMonth(Date end, Date start) {
        return getMonthDiff(end, start);
    }

    /** The earliest of the non-null dates, null when there is none. */
    public static Date getMinDate(Date... dates) {
        Date min = null;
        for (Date d : dates) {
            if (d != null && (min == null || d.before(min))) {
                min = d;
            }
        }
        return min;
    }

    /** The latest of the non-null dates, null when there is none. */
    public static Date getMaxDate(Date... dates) {
        Date max = null;
        for (Date d : dates) {
            if (d != null && (max == null || d.after(max))) {
                max = d;
            }
        }
        return max;
    }

    public static Date getSmaller(Date a, Date b) {
        return getMinDate(a, b);
    }

    public static Date getBigger(Date a, Date b) {
        return getMaxDate(a, b);
    }

    /** start <= date <= end; a null bound is open, a null date is never inside. */
    public static boolean isEffectiveDate(Date date, Date start, Date end) {
        if (date == null) {
            return false;
        }
        return (start == null || !date.before(start)) && (end == null || !date.after(end));
    }

    /** Whether [start1,end1] and [start2,end2] overlap; a null end is open. */
    public static boolean checkTimeRepeat(Date start1, Date end1, Date start2, Date end2) {
        return (end2 == null || start1 == null || !start1.after(end2))
                && (end1 == null || start2 == null || !start2.after(end1));
    }

    /** Month starts from {@code start}'s month to {@code end}'s month, as "yyyy-MM". */
    public static List<String> getMonthBetween(Date start, Date end) {
        return getMonthBetween(start, end, "yyyy-MM");
    }

    /** Month starts (first days) from {@code start}'s month to {@code end}'s month, formatted with the pattern. */
    public static List<String> getMonthBetween(Date start, Date end, String pattern) {
        List<String> months = new ArrayList<>();
        if (start == null || end == null) {
            return months;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        Date last = getFirstDateOfMonth(end);
        for (Date m = getFirstDateOfMonth(start); !m.after(last); m = addMonth(m, 1)) {
            months.add(f.format(m));
        }
        return months;
    }

    // ---- tax periods ----

    /** The period code whose whole period [skssqq, skssqz] is; "single" for any other span. */
    public static String getTaxLimit(Date skssqq, Date skssqz) {
        for (String limit : TaxConstant.TAX_LIMITS) {
            if (validDateRange(limit, skssqq, skssqz)) {
                return limit;
            }
        }
        return "single";
    }

    /** Whether [start, end] is exactly one whole period of the code (a month, quarter, half year or year). */
    public static boolean validDateRange(String taxLimit, Date start, Date end) {
        int months = monthsOf(taxLimit);
        if (months == 0 || start == null || end == null) {
            return false;
        }
        return trunc(start).equals(periodStart(start, months)) && trunc(end).equals(periodEnd(start, months));
    }

    /** The period of the code that holds the date (keys startDate/endDate); a one-day period for another code. */
    public static Map<String, Date> getPeriodByTaxLimit(Date date, String taxLimit) {
        int months = monthsOf(taxLimit);
        Map<String, Date> map = new HashMap<>();
        map.put("startDate", months == 0 ? trunc(date) : periodStart(date, months));
        map.put("endDate", months == 0 ? trunc(date) : periodEnd(date, months));
        return map;
    }

    /** The whole period of the code just before the one that holds the date; null for another code. */
    public static Map<String, Date> getPrePeriodByTaxLimit(Date date, String taxLimit) {
        int months = monthsOf(taxLimit);
        if (months == 0 || date == null) {
            return null;
        }
        return getPeriodByTaxLimit(addMonth(periodStart(date, months), -months), taxLimit);
    }

    /** The period of the code declared in the month of the date (the one just ended), or null when none ends then. */
    public static Map<String, Date> getSkssqzMap(Date date, String taxLimit) {
        return getSkssqzMap(date, taxLimit, Boolean.FALSE);
    }

    /**
     * With inPeriod false: the period just ended before the date's month (month: the previous month;
     * season/halfyear/year: the previous one, only in its first following month).
     * With inPeriod true: the period holding the date, only in its last month. Null when none applies.
     */
    public static Map<String, Date> getSkssqzMap(Date date, String taxLimit, Boolean inPeriod) {
        int months = monthsOf(taxLimit);
        if (months == 0 || date == null) {
            return null;
        }
        int month = getMonthOfDate(date);
        Date inside;
        if (Boolean.TRUE.equals(inPeriod)) {
            if (month % months != 0) {
                return null;
            }
            inside = date;
        } else {
            if ((month - 1) % months != 0) {
                return null;
            }
            inside = addMonth(getFirstDateOfMonth(date), -1);
        }
        Map<String, Date> map = new HashMap<>();
        map.put("skssqq", periodStart(inside, months));
        map.put("skssqz", periodEnd(inside, months));
        return map;
    }

    /** Every period code (month, season, halfyear, year, in that order) with the period declared at the date. */
    public static Map<String, Map<String, Date>> getTaxLimitSkssqzMap(Date date) {
        Map<String, Map<String, Date>> result = new LinkedHashMap<>();
        for (String limit : TaxConstant.TAX_LIMITS) {
            Map<String, Date> map = getSkssqzMap(date, limit);
            if (map != null) {
                result.put(limit, map);
            }
        }
        return result;
    }

    /**
     * Label of the period of the code holding the date: month "2024\u5e7403\u6708", season
     * "2024\u5e74\u7b2c1\u5b63\u5ea6", halfyear "2024\u5e74\u4e0a\u534a\u5e74"/"2024\u5e74\u4e0b\u534a\u5e74",
     * year "2024\u5e74"; another code gives the day in YYYYMMDD_CHINESE.
     */
    public static String getChinesePeriod(String taxLimit, Date date) {
        if (date == null) {
            return null;
        }
        int year = getYearOfDate(date);
        int month = getMonthOfDate(date);
        String y = year + "\u5e74";
        switch (monthsOf(taxLimit)) {
            case 1:
                return y + (month < 10 ? "0" : "") + month + "\u6708";
            case 3:
                return y + "\u7b2c" + ((month + 2) / 3) + "\u5b63\u5ea6";
            case 6:
                return y + (month <= 6 ? "\u4e0a\u534a\u5e74" : "\u4e0b\u534a\u5e74");
            case 12:
                return y;
            default:
                return format(date, YYYYMMDD_CHINESE);
        }
    }

    // ---- internals ----

    private static int monthsOf(String taxLimit) {
        if ("month".equals(taxLimit)) {
            return 1;
        } else if ("season".equals(taxLimit)) {
            return 3;
        } else if ("halfyear".equals(taxLimit)) {
            return 6;
        } else if ("year".equals(taxLimit)) {
            return 12;
        }
        return 0;
    }

    private static Calendar cal(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(date);
        c.add(field, amount);
        return c.getTime();
    }

    private static Calendar dayStart(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** First day of the block of {@code months} months (1, 3, 6, 12, aligned to January) holding the date. */
    private static Date periodStart(Date date, int months) {
        if (date == null) {
            return null;
        }
        Calendar c = dayStart(cal(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / months * months);
        return c.getTime();
    }

    /** Last day of the block of {@code months} months holding the date. */
    private static Date periodEnd(Date date, int months) {
        return add(add(periodStart(date, months), Calendar.MONTH, months), Calendar.DAY_OF_MONTH, -1);
    }
}
