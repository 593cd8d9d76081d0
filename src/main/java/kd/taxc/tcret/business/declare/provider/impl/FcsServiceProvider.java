/*
 * Supplies the Fcs implementations of both ServiceProvider services. Both are single static
 * instances built at class load, so every create call on every provider object returns the same
 * shared objects rather than new ones.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.FcsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.impl.FcsDeclareTaxableListServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

/**
 * @Description: 房产税
 */
public class FcsServiceProvider implements ServiceProvider {

    /**
     * This one instance is handed to every caller, so any state it keeps is shared across all
     * requests.
     */
    private static FcsDeclareItemListServiceImpl fcsDeclareItemListService = new FcsDeclareItemListServiceImpl();

    private static FcsDeclareTaxableListServiceImpl fcsDeclareTaxableListService = new FcsDeclareTaxableListServiceImpl();

    @Override
    public DeclareItemListService createDeclareItemListService() {
        return fcsDeclareItemListService;
    }

    @Override
    public DeclareTaxableListService createDeclareTaxableListService() {
        return fcsDeclareTaxableListService;
    }
}
