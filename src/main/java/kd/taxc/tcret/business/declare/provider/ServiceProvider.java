/*
 * Factory contract returning the declare-item list service and the taxable list service for one
 * tax kind.
 */
package kd.taxc.tcret.business.declare.provider;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;

public interface ServiceProvider {

    DeclareItemListService createDeclareItemListService();

    DeclareTaxableListService createDeclareTaxableListService();
}
