/*
 * Holds one shared instance per accrual service type, built once when the class loads, and hands
 * them out by type string; "generic" and "dimension" are the only registered keys.
 */
package kd.taxc.tcret.business.accrual.yhs;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcret.business.accrual.yhs.impl.DimensionYhsAccrualDataServiceImpl;
import kd.taxc.tcret.business.accrual.yhs.impl.GenericYhsAccrualDataServiceImpl;

public class YhsAccrualDataServiceFactory {

    private static final Map<String, YhsAccrualDataService> serviceMap = new HashMap<>();

    static {
        //普通
        serviceMap.put("generic", new GenericYhsAccrualDataServiceImpl());
        //按维度区分
        serviceMap.put("dimension", new DimensionYhsAccrualDataServiceImpl());

    }

    /**
     * 获取计提数据的服务实现，未知类型时返回普通实现
     *
     * @param type 服务实现类型
     * @return 服务实现
     */
    public static YhsAccrualDataService getService(String type) {
        YhsAccrualDataService yhsAccrualDataService = serviceMap.get(type);
        if (yhsAccrualDataService == null) {
            // Any unregistered type, including null, falls back to the generic implementation.
            yhsAccrualDataService = serviceMap.get("generic");
        }
        return yhsAccrualDataService;
    }
}
