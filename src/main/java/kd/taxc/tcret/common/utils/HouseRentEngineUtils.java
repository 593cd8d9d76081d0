/*
 * Spreads rental income over tax periods. getAllSkssq lists the periods a lease covers,
 * getFirstMonthNum counts the months of the first, possibly partial, period, and getEachIncome
 * prorates the rent to a period's length.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 房产出租租金采集引擎工具
 */
public class HouseRentEngineUtils {

    private HouseRentEngineUtils() {
    }

    /**
     * 每个纳税期限的租金：租金 / 租赁月数 * 期限月数，保留两位小数；月数不足一个月时整笔租金归一个属期
     */
    public static BigDecimal getEachIncome(BigDecimal rentincome, int monthNo, int taxLimitNo) {
        if (monthNo <= 0) {
            return rentincome;
        }
        // Multiplying before dividing keeps precision. 12000 over 12 months for a quarter gives
        // 12000*3/12 = 3000.00, and 1000 over 3 months for one month gives 333.33.
        return rentincome.multiply(BigDecimal.valueOf(taxLimitNo))
                .divide(BigDecimal.valueOf(monthNo), 2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 租赁期 [start, end] 覆盖的各纳税期限属期名称（与 DateUtils.getChinesePeriod 一致），按先后排列
     */
    public static List<String> getAllSkssq(String limit, Date start, Date end) {
        List<String> periods = new ArrayList<>();
        if (limit == null || limit.isEmpty() || start == null || end == null) {
            return periods;
        }
        Date month = DateUtils.getFirstDateOfMonth(start);
        // The walk starts from the first of the start month, so a lease that starts mid-month
        // still counts its first period. Repeated names are skipped because several months share
        // one quarter or year name.
        while (!month.after(end)) {
            String period = DateUtils.getChinesePeriod(limit, month);
            if (!periods.contains(period)) {
                periods.add(period);
            }
            month = DateUtils.addMonth(month, 1);
        }
        return periods;
    }

    /**
     * 起始日期所在属期中，从起始月到属期末的月数（含起始月）
     */
    public static int getFirstMonthNum(String limit, Date start) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        int monthIndex = calendar.get(Calendar.MONTH);
        int periodMonths = getPeriodMonths(limit);
        // The month index is zero-based, so a May start under season gives 3 - 4 % 3 = 2 (May and
        // June). An unknown limit counts as monthly and gives 1.
        return periodMonths - monthIndex % periodMonths;
    }

    public static LocalDate getLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static int getPeriodMonths(String limit) {
        if ("season".equals(limit)) {
            return 3;
        }
        if ("halfyear".equals(limit)) {
            return 6;
        }
        if ("year".equals(limit)) {
            return 12;
        }
        return 1;
    }
}
