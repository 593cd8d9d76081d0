// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.MemStore;
import kd.bos.host.Registry;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The view of a list (FormHost opens a ListShowParameter here): a FormView whose entity is the
 * parameter's bill form id, whose plug-ins are those of registry key {@code list.<entity>.plugins}
 * (before any of {@code form.<formId>.plugins}), and whose control {@code billlistap} is a BillList
 * unless the registry types it otherwise. After the bind events the list loads its rows.
 * Operations work on the list's selected records (refresh reloads the list; type new opens a new
 * bill after the list plug-ins' beforeShowBill; donothing without operation plug-ins only reports the
 * selected rows as succeeded; the others run through OperationServiceHelper on the selected stored
 * records, then the list reloads).
 * Host-side: {@link #getBillList()}.
 */
public class ListView extends FormView {

    @Override
    public void open(FormShowParameter param, FormView parentView) {
        // list plug-ins join the view before the events
        String entity = param instanceof ListShowParameter ? ((ListShowParameter) param).getBillFormId() : null;
        addPlugins("list." + entity + ".plugins");
        super.open(param, parentView);
    }

    @Override
    public String getEntityId() {
        FormShowParameter p = getFormShowParameter();
        String e = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null;
        return e != null ? e : super.getEntityId();
    }

    @Override
    protected Class<?> defaultControlClass(String key) {
        return "billlistap".equals(key) ? BillList.class : super.defaultControlClass(key);
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    @Override
    protected boolean loadData() {
        boolean ok = super.loadData();
        if (ok) {
            getBillList().refresh();
        }
        return ok;
    }

    @Override
    protected ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    protected OperationResult runOperation(String type, String operateKey, OperationResult result) {
        if ("refresh".equals(type)) {
            getBillList().refresh();
            return result;
        }
        if ("new".equals(type)) {
            // opens a new bill of the list's entity, the list plug-ins' beforeShowBill first
            BillShowParameter param = new BillShowParameter();
            param.setFormId(getEntityId());
            BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(getBillList(), param);
            for (IFormPlugin p : getService(FormViewPluginProxy.class).getPlugIns()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeShowBill(e);
                }
            }
            showForm(param);
            return result;
        }
        if ("donothing".equals(type) && Registry.list("op." + getEntityId() + "." + operateKey + ".plugins").isEmpty()) {
            for (ListSelectedRow row : getSelectedRows()) {
                result.getSuccessPkIds().add(row.getPrimaryKeyValue());
            }
            return result;
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            DynamicObject o = MemStore.load(getEntityId(), row.getPrimaryKeyValue());
            if (o != null) {
                objs.add(o);
            }
        }
        OperationResult r = OperationServiceHelper.executeOperate(operateKey, getEntityId(), objs.toArray(new DynamicObject[0]), null);
        getBillList().refresh();
        return r;
    }
}
