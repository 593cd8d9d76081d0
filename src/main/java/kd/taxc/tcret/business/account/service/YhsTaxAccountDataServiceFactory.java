/*
 * Maps the keys "generic" and "dimension" to one shared service instance each, created once when
 * the class loads, so every caller asking for the same key gets the same object.
 */
package kd.taxc.tcret.business.account.service;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcret.business.account.service.impl.DimensionYhsTaxAccountDataServiceImpl;
import kd.taxc.tcret.business.account.service.impl.GenericYhsTaxAccountDataServiceImpl;

public class YhsTaxAccountDataServiceFactory {
    private static final Map<String, YhsTaxAccountDataService> serviceMap = new HashMap<>();

    static {
        serviceMap.put("generic", new GenericYhsTaxAccountDataServiceImpl());
        serviceMap.put("dimension", new DimensionYhsTaxAccountDataServiceImpl());

    }

    public static YhsTaxAccountDataService getService(String type) {
        YhsTaxAccountDataService yhsTaxAccountDataService = serviceMap.get(type);
        // An unknown or null key falls back to the generic service, so this never returns null.
        if(yhsTaxAccountDataService == null) {
            yhsTaxAccountDataService = serviceMap.get("generic");
        }
        return yhsTaxAccountDataService;
    }
}
