/*
 * Contract for one tax category's accrual work: computing, creating and saving the accrual,
 * computing its detail rows, and totalling them.
 */
package kd.taxc.tcret.business.accrual;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcret.common.entity.AccrualCalcDto;

public interface AccrualCalcService {

    /**
     * 计提数据计算与生成、保存
     */
    DynamicObject doCalAccrualInfo(AccrualCalcDto accrualCalcDto);

    /**
     * 计算计提底稿明细数据
     */
    DynamicObjectCollection doCalcAccrualDetails(DynamicObject accrualObj);

    /**
     * 计算计提底稿总数据合计,默认实现，可以根据不同类型计提底稿来覆盖
     */
    default BigDecimal doSumJtynse(DynamicObjectCollection detailList) {
        // Adds the jtynse of each detail row, e.g. 10.50 and 4.50 give 15.00; a null or empty
        // collection gives zero.
        if (EmptyCheckUtils.isNotEmpty(detailList)) {
            return detailList.stream().map(d -> d.getBigDecimal("jtynse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        } else {
            return BigDecimal.ZERO;
        }
    }
}
