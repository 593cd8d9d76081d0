// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Registry;
import kd.bos.list.ListShowParameter;

/**
 * The editor of a base data (reference) field; it keeps the F7 listeners that plug-ins register.
 * Host-side: {@link #openF7(int)} opens the picker on a row (-1 for a header field): it builds the
 * picker's list parameter (form {@code bos_listf7}, bill form = the referenced entity from the
 * registry key {@code entity.<view entity>.refs}), fires every listener's beforeF7Select and
 * returns the event, from which a test reads the cancel flag and the filters the plug-ins set.
 */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public BeforeF7SelectEvent openF7(int row) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(refEntity());
        IDataEntityProperty prop = getModel() == null ? null : getModel().getProperty(getKey());
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, prop, row, param);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        return evt;
    }

    private String refEntity() {
        String entity = getView() == null ? null : getView().getEntityId();
        for (String ref : Registry.list("entity." + entity + ".refs")) {
            int i = ref.indexOf(':');
            if (i > 0 && ref.substring(0, i).trim().equals(getKey())) {
                return ref.substring(i + 1).trim();
            }
        }
        return null;
    }
}
