/*
 * Supplies the Ccs implementations of both ServiceProvider services. Each is a single static
 * instance created when the class loads, so every call on every provider object returns the same
 * shared service objects.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.CcsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.impl.CcsDeclareTaxableListServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

public class CcsServiceProvider implements ServiceProvider {

    /**
     * This one instance is handed to every caller, so any state it keeps is shared across all
     * requests.
     */
    private static CcsDeclareItemListServiceImpl ccsDeclareItemListService = new CcsDeclareItemListServiceImpl();

    private static CcsDeclareTaxableListServiceImpl ccsDeclareTaxableListService = new CcsDeclareTaxableListServiceImpl();

    @Override
    public DeclareItemListService createDeclareItemListService() {
        return ccsDeclareItemListService;
    }

    @Override
    public DeclareTaxableListService createDeclareTaxableListService() {
        return ccsDeclareTaxableListService;
    }
}
