// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.declare.handler;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/** The declaration page that control listeners report to once a change has been checked. */
public interface IDeclareHandler {
    void afterPropertyChanged(PropertyChangedArgs e, String changetype);
}
