/*
 * Maps a tax type code to a shared service instance that loads tax source details for a return;
 * the codes "fcs" and "cztdsys" are registered once, in the static block.
 */
package kd.taxc.tcret.business.taxsource.detail;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcret.business.taxsource.detail.impl.CztdsysTaxSourceDetailServiceImpl;
import kd.taxc.tcret.business.taxsource.detail.impl.FcsTaxSourceDetailServiceImpl;

public class TaxSourceDetailServiceFactory {

    /**
     * key：税种类型，value：对应税种的申报对象
     */
    private static Map<String, TaxSourceDetailService> serviceMap = new HashMap<>();

    static {
        serviceMap.put("fcs", new FcsTaxSourceDetailServiceImpl());
        serviceMap.put("cztdsys", new CztdsysTaxSourceDetailServiceImpl());
    }

    public static TaxSourceDetailService createService(String taxtype) {
        // Returns null for any code that is not registered, including null.
        return serviceMap.get(taxtype);
    }
}
