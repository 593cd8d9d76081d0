// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Registry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

/**
 * The declaration page of a wizard's last step. Opened with a request (custom param
 * "declareRequestData", JSON) asking for a refresh, it generates the declaration through the
 * DeclareService. The module's pages call {@link #saveClick} by
 * reflection: the declaration's rows of each "_tp" twin of the template (registry
 * {@code template.<type>.tpentities}) replace its rows of the base entity.
 */
public class PbtTaxDeclarePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String json = getView().getFormShowParameter().getCustomParam("declareRequestData");
        DeclareRequestModel request = json == null ? null : SerializationUtils.fromJsonString(json, DeclareRequestModel.class);
        if (request != null && request.isRefresh()) {
            String answer = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeclareService", "generateSbb", json);
            String error = SerializationUtils.fromJsonString(answer, DeclareResponseModel.class).getErrorMessage();
            if (error != null && !error.isEmpty()) {
                getView().showErrorNotification(error);
            }
        }
    }

    public BaseResult saveClick(IPageCache pageCache, DeclareRequestModel request) {
        Long sbbid = request.getId();
        for (String tp : Registry.list("template." + request.getTemplateType() + ".tpentities")) {
            if (!tp.endsWith("_tp")) {
                continue;
            }
            String base = tp.substring(0, tp.length() - "_tp".length());
            QFilter filter = new QFilter("sbbid", "=", sbbid);
            DeleteServiceHelper.delete(base, new QFilter[]{filter});
            List<DynamicObject> copies = new ArrayList<>();
            for (DynamicObject row : BusinessDataServiceHelper.load(tp, "id", new QFilter[]{filter})) {
                DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(base);
                for (Map.Entry<String, Object> e : row.values().entrySet()) {
                    if (e.getValue() instanceof DynamicObjectCollection) {
                        copy.getDynamicObjectCollection(e.getKey()).addAll((DynamicObjectCollection) e.getValue());
                    } else {
                        copy.set(e.getKey(), e.getValue());
                    }
                }
                copies.add(copy);
            }
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
        return BaseResult.ok(Boolean.TRUE);
    }
}
