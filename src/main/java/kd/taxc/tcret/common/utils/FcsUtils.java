/*
 * Lists which property and land-use tax time points may be declared in a given month; callers then
 * filter sources by those points.
 */
package kd.taxc.tcret.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 房产税、城镇土地使用税工具
 */
public class FcsUtils {

    private FcsUtils() {
    }

    /**
     * 申报月份可申报的作用时点（纳税期限 + before/after）。
     * <p>
     * 按月：本月（monthbefore）、上月（monthafter）每月都申报；
     * 按季、按半年预缴（seasonbefore、halfyearbefore）每月都可能申报，由税源上配置的申报月份再过滤；
     * 上季（seasonafter）只在季初月（1、4、7、10 月）申报，上半年（halfyearafter）只在 1、7 月申报。
     * 按年的税源按申报截止月份另行处理，不在此列。
     */
    public static List<String> getTaxTimePoints(int month) {
        List<String> points = new ArrayList<>(6);
        points.add(PbtDeclareUtil.MONTHBEFORE);
        points.add(PbtDeclareUtil.MONTHAFTER);
        points.add(PbtDeclareUtil.SEASONBEFORE);
        // Month is 1-based here. Only 1, 4, 7 and 10 leave remainder 1, so only quarter-opening
        // months add seasonafter; likewise, only 1 and 7 add halfyearafter.
        if (month % 3 == 1) {
            points.add(PbtDeclareUtil.SEASONAFTER);
        }
        points.add(PbtDeclareUtil.HALFYEARBEFORE);
        if (month % 6 == 1) {
            points.add(PbtDeclareUtil.HALFYEARAFTER);
        }
        return points;
    }
}
