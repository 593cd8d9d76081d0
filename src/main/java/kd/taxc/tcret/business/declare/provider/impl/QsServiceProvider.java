/*
 * Supplies the Qs implementations of both ServiceProvider services. Each is a single static
 * instance created when the class loads, so every call on every provider object returns the same
 * shared objects.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.QsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.impl.QsDeclareTaxableListServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

public class QsServiceProvider implements ServiceProvider {

    /**
     * This one instance is handed to every caller, so any state it keeps is shared across all
     * requests.
     */
    private static QsDeclareItemListServiceImpl qsDeclareItemListService = new QsDeclareItemListServiceImpl();

    private static QsDeclareTaxableListServiceImpl qsDeclareTaxableListService= new QsDeclareTaxableListServiceImpl();

    @Override
    public DeclareItemListService createDeclareItemListService() {
        return qsDeclareItemListService;
    }

    @Override
    public DeclareTaxableListService createDeclareTaxableListService() {
        return qsDeclareTaxableListService;
    }
}
