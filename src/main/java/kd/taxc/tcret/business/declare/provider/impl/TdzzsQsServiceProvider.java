/*
 * Supplies the TdzzsQs implementations of both ServiceProvider services. Both are single static
 * instances built at class load, so every create call on every provider object returns the same
 * shared objects rather than new ones.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.TdzzsQsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.impl.TdzzsQsDeclareTaxableListServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

public class TdzzsQsServiceProvider implements ServiceProvider {
    /**
     * This one instance is handed to every caller, so any state it keeps is shared across all
     * requests.
     */
    private static TdzzsQsDeclareItemListServiceImpl tdzzsQsDeclareItemListService = new TdzzsQsDeclareItemListServiceImpl();

    private static TdzzsQsDeclareTaxableListServiceImpl tdzzsQsDeclareTaxableListService = new TdzzsQsDeclareTaxableListServiceImpl();

    @Override
    public DeclareItemListService createDeclareItemListService() {
        return tdzzsQsDeclareItemListService;
    }

    @Override
    public DeclareTaxableListService createDeclareTaxableListService() {
        return tdzzsQsDeclareTaxableListService;
    }
}
