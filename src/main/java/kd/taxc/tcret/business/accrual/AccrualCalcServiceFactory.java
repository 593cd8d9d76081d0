/*
 * Maps accrual category codes to AccrualCalcService instances created once at class load and
 * shared by all callers.
 */
package kd.taxc.tcret.business.accrual;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcret.business.accrual.impl.CcsAccrualServiceImpl;
import kd.taxc.tcret.business.accrual.impl.FcsAccrualServiceImpl;
import kd.taxc.tcret.business.accrual.impl.HbsAccrualServiceImpl;
import kd.taxc.tcret.business.accrual.impl.SzysAccrualServiceImpl;
import kd.taxc.tcret.business.accrual.impl.YhsAccrualServiceImpl;

public class AccrualCalcServiceFactory {
    private static Map<String, AccrualCalcService> serviceMap = new HashMap<>();
    static{
        serviceMap.put("ccs", new CcsAccrualServiceImpl());
        // cztdsys and fcs both use FcsAccrualServiceImpl, but each key gets its own instance.
        serviceMap.put("cztdsys", new FcsAccrualServiceImpl());
        serviceMap.put("fcs", new FcsAccrualServiceImpl());
        serviceMap.put("hjbhs", new HbsAccrualServiceImpl());
        serviceMap.put("yhs", new YhsAccrualServiceImpl());
        serviceMap.put("szys", new SzysAccrualServiceImpl());
    }

    public static AccrualCalcService getService(String category){
        // A category not registered above yields null, so callers must check the result before
        // use.
        return serviceMap.get(category);
    }
}
