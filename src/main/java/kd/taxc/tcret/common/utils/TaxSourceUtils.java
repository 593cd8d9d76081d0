/*
 * Holds read-only constants used when writing a declaration's bill status back to its tax sources:
 * the operations that trigger the write-back and the status each one leaves.
 */
package kd.taxc.tcret.common.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 申报表状态回写税源（计税底稿）的常量
 */
public class TaxSourceUtils {

    /**
     * 需要回写底稿申报单据状态的操作
     */
    public static final List<String> WRITE_BACK_KEYS =
            Collections.unmodifiableList(Arrays.asList("submit", "unsubmit", "audit", "unaudit"));

    /**
     * 操作后申报表的单据状态：A 暂存、B 已提交、C 已审核
     */
    public static final Map<String, String> KEY_BILLSTATUS_MAP;

    static {
        Map<String, String> map = new HashMap<>(4);
        map.put("submit", "B");
        map.put("unsubmit", "A");
        map.put("audit", "C");
        map.put("unaudit", "A");
        // Both constants are wrapped as unmodifiable, so put or add on them throws
        // UnsupportedOperationException.
        KEY_BILLSTATUS_MAP = Collections.unmodifiableMap(map);
    }

    private TaxSourceUtils() {
    }
}
