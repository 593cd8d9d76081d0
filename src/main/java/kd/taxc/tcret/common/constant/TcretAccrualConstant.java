package kd.taxc.tcret.common.constant;

import java.math.BigDecimal;

/**
 * 计提底稿常量
 */
public interface TcretAccrualConstant {

    /**
     * 应纳税额零值区间上限，落在 [MIN_EPSILON, MAX_EPSILON] 内视为 0
     */
    BigDecimal MAX_EPSILON = new BigDecimal("0.001");

    /**
     * 应纳税额零值区间下限
     */
    BigDecimal MIN_EPSILON = new BigDecimal("-0.001");

    /**
     * 小规模纳税人减征比例
     */
    BigDecimal RATE = BigDecimal.valueOf(0.5);
}
