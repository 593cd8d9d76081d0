// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.declare.listener;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;

/** Watches one control of a declaration page: checks its value and reacts to its changes. */
public interface IControlListener {
    /** False (with a message on the view) when the control's value does not allow opening the report. */
    boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model);

    /** Called for every property change of the page; the listener acts on its own control. */
    void propertyChanged(PropertyChangedArgs e, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model);

    /** Called by the listener itself once its control changed and was accepted. */
    default void afterPropertyChanged(PropertyChangedArgs e, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
    }
}
