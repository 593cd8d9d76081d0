/*
 * After an organisation change, clears the project and both period dates and drops the cached
 * project key, so the project and period must be picked again for the new organisation.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.impl.OrgListener;

public class SyOrgListener extends OrgListener {

    @Override
    public void afterPropertyChanged(PropertyChangedArgs e, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        model.setValue("tdzzsxm", null);
        model.setValue("skssqq", null);
        model.setValue("skssqz", null);
        pageCache.remove("taxsourceid");
    }
}
