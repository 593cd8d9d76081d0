/*
 * Validates a tax period's start and end, either only for order or also for being a whole month,
 * quarter, half year or year. All public entry points share getErrorMessage, which returns null
 * when the period is valid. The checkDate overloads show the message on the view and return false,
 * while checkDateThrowException raises it as a business exception.
 */
package kd.taxc.tcret.common.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

/**
 * 税款所属期校验
 */
public class DateCheckUtils {

    private DateCheckUtils() {
    }

    /**
     * 按期申报所属期校验，不通过时在界面提示
     *
     * @return 所属期合法返回 true
     */
    public static boolean checkDate(Date skssqq, Date skssqz, IFormView view) {
        return checkDate(true, skssqq, skssqz, view);
    }

    /**
     * 所属期校验，不通过时在界面提示
     *
     * @param taxPeriod true：必须是完整的月、季、半年或年度；false：只校验起止先后
     * @return 所属期合法返回 true
     */
    public static boolean checkDate(boolean taxPeriod, Date skssqq, Date skssqz, IFormView view) {
        String message = getErrorMessage(taxPeriod, skssqq, skssqz);
        if (message != null) {
            view.showErrorNotification(message);
            return false;
        }
        return true;
    }

    /**
     * 所属期校验，不通过时抛出业务异常（异常信息即提示信息）
     */
    public static void checkDateThrowException(boolean taxPeriod, Date skssqq, Date skssqz) {
        String message = getErrorMessage(taxPeriod, skssqq, skssqz);
        if (message != null) {
            throw new KDBizException(message);
        }
    }

    private static String getErrorMessage(boolean taxPeriod, Date skssqq, Date skssqz) {
        if (skssqq == null || skssqz == null) {
            // 只校验先后时，未填完整不算错误
            return taxPeriod ? ResManager.loadKDString("请先选择所属税期", "DateCheckUtils_0", "taxc-tcret") : null;
        }
        // Times are cleared to midnight, so two dates on the same day compare equal whatever their
        // hour.
        Calendar start = dayOf(skssqq);
        Calendar end = dayOf(skssqz);
        if (start.after(end)) {
            return ResManager.loadKDString("税款所属期起不能晚于税款所属期止", "DateCheckUtils_1", "taxc-tcret");
        }
        if (taxPeriod && !isTaxPeriod(start, end)) {
            return ResManager.loadKDString("税款所属期必须为整月、整季、整半年或整年", "DateCheckUtils_2", "taxc-tcret");
        }
        return null;
    }

    /**
     * 起为月初、止为月末，且为同一年内的一个月、一个季度、一个半年或全年
     */
    private static boolean isTaxPeriod(Calendar start, Calendar end) {
        // The start must be the 1st and the end the last day of its own month, so 29 February
        // counts in leap years. Both dates must also fall in one calendar year.
        if (start.get(Calendar.DAY_OF_MONTH) != 1
                || end.get(Calendar.DAY_OF_MONTH) != end.getActualMaximum(Calendar.DAY_OF_MONTH)
                || start.get(Calendar.YEAR) != end.get(Calendar.YEAR)) {
            return false;
        }
        int startMonth = start.get(Calendar.MONTH);
        // Calendar months are zero-based. April to June gives startMonth 3 and months 3, and 3 % 3
        // is 0, so the quarter passes; February to April (1 to 3) fails.
        int months = end.get(Calendar.MONTH) - startMonth + 1;
        return months == 1 || months == 3 && startMonth % 3 == 0 || months == 6 && startMonth % 6 == 0
                || months == 12;
    }

    private static Calendar dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
