/*
 * Contract for services that compute the detail entry rows of a single comparison object.
 */
package kd.taxc.tcret.business.compare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface CompareCalcService {

    DynamicObjectCollection doCalcCompareDetails(DynamicObject compareObj);

}
