// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.MemDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.host.Registry;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The view of a form, opened by {@link FormHost#open} (also for showForm). {@link #open} fires, on
 * the plug-ins of registry key {@code form.<formId>.plugins} (created in that order, each given this
 * view): initialize, registerListener, preOpenForm (a cancel closes the view and records its message
 * on the parent, or here), then afterCreateNewData (its set values fire no propertyChanged) on a new object of the entity
 * ({@code form.<formId>.entity}, default the form id) or, for a BillShowParameter with a pk,
 * afterLoadData on the stored record; then beforeBindData, afterBindData; the data then counts as
 * unchanged. getControl makes the control of the type in {@code form.<formId>.controls}
 * ({@code key:Class}, simple names in kd.bos.form.control/container/field/cardentry/chart or
 * kd.bos.list, or a full name; default Control) once per key.
 * showForm opens the child through FormHost (parent: the page of the parameter's parent page id,
 * by default this view). close fires beforeClosed (cancel honoured), pageRelease, then the
 * CloseCallBack's plug-in gets closedCallBack with the data given to returnDataToParent.
 * invokeOperation: type from {@code op.<entity>.<opKey>.type} (default the key when it is save,
 * delete, submit, unsubmit, audit, unaudit, refresh, deleteentry, newentry or copy, else donothing);
 * beforeDoOperation (cancel honoured); entity types, and donothing with {@code op...plugins}, run
 * through OperationServiceHelper on the model's object (a failure is shown as operation result);
 * refresh reloads the data (stored record if saved) with its events; deleteentry deletes the
 * selected (else current) rows of the entry {@code op.<entity>.<opKey>.entry} (default
 * entryentity), newentry adds a row to it; copy makes the data a new copy (no id) and fires
 * afterCopyData and afterBindData; then afterDoOperation with the result.
 * updateView and sendFormAction do nothing (there is no client).
 * Host-side members: {@link #getMessages()} ("kind: text", kinds tip, error, success, fieldtip,
 * loading, result), {@link #getConfirms()}, {@link #answerConfirm(MessageBoxResult)},
 * {@link #getShownForms()}, {@link #getLastShownView()}, {@link #isClosed()},
 * {@link #isVisible(String)}, {@link #isEnable(String, int)}, {@link #getReturnData()}.
 * A child is closed with data as the module does it: returnDataToParent(data), then close().
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.form.cardentry.", "kd.bos.form.chart.", "kd.bos.list."};

    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private FormShowParameter formShowParameter;
    private FormView parent;
    private MemDataModel model;
    private Object returnToParentData;
    private boolean closed;

    /** A confirm box shown on the view; answered once. */
    public static class Confirm {
        public final String message;
        public final ConfirmCallBackListener listener;
        public final String customValue;
        private MessageBoxResult answer;

        Confirm(String message, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.listener = listener;
            this.customValue = customValue;
        }

        @Override
        public String toString() {
            return message + (answer == null ? "" : " -> " + answer);
        }
    }

    /** The open view of a page id, or null. */
    public static FormView find(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** Opens the view on the parameter under the parent (null: a root form); see the class comment. */
    public void open(FormShowParameter param, FormView parentView) {
        formShowParameter = param;
        parent = parentView;
        if (param.getAppId() == null) {
            String app = Registry.get("form." + param.getFormId() + ".app");
            param.setAppId(app != null ? app : parent != null ? parent.getFormShowParameter().getAppId() : "tcret");
        }
        PAGES.put(getPageId(), this);
        model = new MemDataModel(getEntityId(), plugins);
        addPlugins("form." + param.getFormId() + ".plugins");
        EventObject e = new EventObject(this);
        for (IFormPlugin p : plugins) {
            p.initialize();
        }
        for (IFormPlugin p : plugins) {
            p.registerListener(e);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param, param);
        for (IFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                (parent != null ? parent : this).messages.add("error: " + pre.getCancelMessage());
            }
            closed = true;
            PAGES.remove(getPageId());
            return;
        }
        if (loadData()) {
            model.setDataChanged(false);
        }
    }

    /** Creates the plug-ins that the registry key names, in order, each given this view. */
    protected void addPlugins(String registryKey) {
        for (String name : Registry.list(registryKey)) {
            try {
                IFormPlugin p = (IFormPlugin) Class.forName(name).newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
    }

    /** Creates or loads the data and fires its events and the bind events; false when the record is missing. */
    protected boolean loadData() {
        Object pk = model.getDataEntity().getPkValue();
        if (Long.valueOf(0L).equals(pk) && formShowParameter instanceof BillShowParameter) {
            pk = ((BillShowParameter) formShowParameter).getPkId();
        }
        EventObject e = new EventObject(this);
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk) || "0".equals(pk.toString())) {
            model.createNewData();
            model.setCreating(true);
            try {
                for (IFormPlugin p : plugins) {
                    p.afterCreateNewData(e);
                }
            } finally {
                model.setCreating(false);
            }
        } else {
            DynamicObject data = MemStore.load(getEntityId(), pk);
            if (data == null) {
                showErrorNotification("No " + getEntityId() + " record with id " + pk + ".");
                closed = true;
                PAGES.remove(getPageId());
                return false;
            }
            model.load(data);
            for (IFormPlugin p : plugins) {
                p.afterLoadData(e);
            }
        }
        for (IFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (IFormPlugin p : plugins) {
            p.afterBindData(e);
        }
        return true;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        String entity = Registry.get("form." + formShowParameter.getFormId() + ".entity");
        return entity != null ? entity : formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return serviceClass.cast(pageCache);
        }
        if (serviceClass == IClientViewProxy.class) {
            return serviceClass.cast(clientViewProxy);
        }
        if (serviceClass == FormViewPluginProxy.class) {
            return serviceClass.cast(new FormViewPluginProxy(plugins));
        }
        throw new IllegalArgumentException("no view service " + serviceClass.getName());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            try {
                c = (Control) controlClass(key).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + key, e);
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Class<?> controlClass(String key) throws ClassNotFoundException {
        for (String pair : Registry.list("form." + formShowParameter.getFormId() + ".controls")) {
            String[] kv = pair.split(":");
            if (kv.length == 2 && kv[0].trim().equals(key)) {
                String name = kv[1].trim();
                if (name.contains(".")) {
                    return Class.forName(name);
                }
                for (String pkg : CONTROL_PACKAGES) {
                    try {
                        return Class.forName(pkg + name);
                    } catch (ClassNotFoundException e) {
                        // try the next package
                    }
                }
                throw new ClassNotFoundException(name);
            }
        }
        return defaultControlClass(key);
    }

    /** The control class of a key that the registry does not type. */
    protected Class<?> defaultControlClass(String key) {
        return Control.class;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return find(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        shownForms.add(parameter);
        // custom params reach the page as JSON: a record as an object of its fields, entry rows as an array
        for (Map.Entry<String, Object> p : parameter.getCustomParams().entrySet()) {
            Object v = p.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(jsonFields(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = jsonFields((DynamicObject) v);
            } else {
                continue;
            }
            p.setValue(JSON.parse(JSON.toJSONStringWithDateFormat(v, "yyyy-MM-dd HH:mm:ss")));
        }
        FormHost.open(parameter);
    }

    /** The fields of a record as they go to JSON: references as their id, entries left out. */
    private static Map<String, Object> jsonFields(DynamicObject o) {
        Map<String, Object> values = new HashMap<>(o.values());
        values.values().removeIf(v -> v instanceof DynamicObjectCollection);
        values.replaceAll((k, v) -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        return values;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnToParentData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        closed = true;
        EventObject e = new EventObject(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.pageRelease(e);
        }
        PAGES.remove(getPageId());
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnToParentData));
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        formShowParameter.setCaption(title == null ? null : title.getLocaleValue());
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + row, value);
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        String entity = getEntityId();
        String type = Registry.get("op." + entity + "." + operateKey + ".type");
        if (type == null) {
            type = Arrays.asList("save", "delete", "submit", "unsubmit", "audit", "unaudit", "refresh", "deleteentry",
                    "newentry", "copy").contains(operateKey) ? operateKey : "donothing";
        }
        FormOperate op = "save".equals(type) ? new Save() : "submit".equals(type) ? new Submit()
                : "donothing".equals(type) ? new Donothing() : "refresh".equals(type) ? new Refresh()
                : "deleteentry".equals(type) ? new DeleteEntry() : new FormOperate();
        op.setOperateKey(operateKey);
        op.setEntityId(entity);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, getSelectedRows());
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        result = runOperation(type, operateKey, result);
        if (!result.isSuccess()) {
            showOperationResult(result);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** The rows an operation works on (a list view has its selected rows; a form none). */
    protected ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection();
    }

    /** Does the operation's work after beforeDoOperation; see the class comment. */
    protected OperationResult runOperation(String type, String operateKey, OperationResult result) {
        String entity = getEntityId();
        String entry = Registry.get("op." + entity + "." + operateKey + ".entry");
        entry = entry != null ? entry : "entryentity";
        switch (type) {
            case "refresh":
                loadData();
                return result;
            case "newentry":
                model.createNewEntryRow(entry);
                return result;
            case "copy":
                DynamicObject copy = model.getDataEntity(true).deepCopy();
                copy.set("id", 0L);
                model.load(copy);
                EventObject e = new EventObject(this);
                for (IFormPlugin p : plugins) {
                    p.afterCopyData(e);
                }
                for (IFormPlugin p : plugins) {
                    p.afterBindData(e);
                }
                return result;
            case "deleteentry":
                Control grid = getControl(entry);
                int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
                if (rows.length == 0 && model.getEntryCurrentRowIndex(entry) >= 0) {
                    rows = new int[] {model.getEntryCurrentRowIndex(entry)};
                }
                if (rows.length > 0) {
                    model.deleteEntryRows(entry, rows);
                }
                return result;
            case "donothing":
                if (Registry.list("op." + entity + "." + operateKey + ".plugins").isEmpty()) {
                    return result;
                }
                break;
            default:
                break;
        }
        result = OperationServiceHelper.executeOperate(operateKey, entity,
                new DynamicObject[] {model.getDataEntity(true)}, null);
        if (result.isSuccess() && "save".equals(type)) {
            model.setDataChanged(false);
        }
        return result;
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        messages.add("fieldtip: " + tip);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        messages.add("result: " + (result.isSuccess() ? "success" : "failed")
                + (result.getMessage() == null ? "" : ", " + result.getMessage()));
    }

    @Override
    public void showLoading(LocaleString message, int delay) {
        messages.add("loading: " + (message == null ? "" : message.getLocaleValue()));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(message, detail, options, type, listener, btnNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        confirms.add(new Confirm(message, listener, customValue));
    }

    /** Host-side: the messages shown on this view, in order ("kind: text"). */
    public List<String> getMessages() {
        return messages;
    }

    /** Host-side: the confirm boxes shown on this view, in order. */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    /**
     * Host-side: answers the last unanswered confirm box; its listener's plug-in gets confirmCallBack
     * with the callback id, the answer and the custom value.
     */
    public void answerConfirm(MessageBoxResult answer) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            Confirm c = confirms.get(i);
            if (c.answer == null) {
                c.answer = answer;
                if (c.listener != null && c.listener.getPlugin() != null) {
                    c.listener.getPlugin().confirmCallBack(
                            new MessageBoxClosedEvent(this, c.listener.getCallBackId(), answer, c.customValue));
                }
                return;
            }
        }
        throw new IllegalStateException("no confirm box is waiting for an answer");
    }

    /** Host-side: the parameters of the forms shown from this view, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Host-side: the view of the last form shown from this view (null if none is open). */
    public FormView getLastShownView() {
        return shownForms.isEmpty() ? null : find(shownForms.get(shownForms.size() - 1).getPageId());
    }

    /** Host-side: whether the view was closed (or its opening was cancelled). */
    public boolean isClosed() {
        return closed;
    }

    /** Host-side: the last visibility set for the key (default visible). */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    /** Host-side: whether the key is enabled in the row (row setting first, then the key's; default enabled). */
    public boolean isEnable(String key, int row) {
        Boolean v = enable.get(key + "#" + row);
        return !Boolean.FALSE.equals(v != null ? v : enable.get(key));
    }

    /** Host-side: the data given to returnDataToParent. */
    public Object getReturnData() {
        return returnToParentData;
    }
}
