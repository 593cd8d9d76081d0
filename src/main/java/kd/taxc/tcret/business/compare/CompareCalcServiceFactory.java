/*
 * Maps a category string to a comparison calculation service, with every service built once in the
 * static block when the class loads.
 */
package kd.taxc.tcret.business.compare;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcret.business.compare.impl.FcsTdsCompareCalcServiceImpl;
import kd.taxc.tcret.business.compare.impl.YhsCompareCalcServiceImpl;

public class CompareCalcServiceFactory {

    private static Map<String, CompareCalcService> serviceMap = new HashMap<>();

    static {
        serviceMap.put("yhs_bd", new YhsCompareCalcServiceImpl());
        serviceMap.put("fcs_bd", new FcsTdsCompareCalcServiceImpl());
        serviceMap.put("cztdsys_bd", new FcsTdsCompareCalcServiceImpl());
    }

    public static CompareCalcService getService(String category){
        // The same instance comes back on each call for a key, so all callers share it. An unknown
        // or null category yields null, as HashMap.get does.
        return serviceMap.get(category);
    }
}
