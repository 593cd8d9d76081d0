// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/**
 * A control of a view, known by its key. The view creates it ({@code FormView.getControl}) and
 * calls {@link #setKey} and {@link #setView}. It keeps the click and item-click listeners that
 * plug-ins register (any control may hold toolbar items, so item clicks live here too).
 * Host-side: {@link #click()} fires the click listeners with this control as source;
 * {@link #itemClick(String)} fires beforeItemClick then, unless cancelled, itemClick.
 */
public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** Clicks the control: each click listener gets an event whose source is this control. */
    public void click() {
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
    }

    /**
     * Picks the item {@code itemKey} (its operation key is the item key): every listener's
     * beforeItemClick runs first; if one cancels, no itemClick is fired. Returns true when the
     * itemClick events were fired.
     */
    public boolean itemClick(String itemKey) {
        List<ItemClickListener> ls = new ArrayList<>(itemClickListeners);
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, itemKey);
        for (ItemClickListener l : ls) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, itemKey);
        for (ItemClickListener l : ls) {
            l.itemClick(evt);
        }
        return true;
    }
}
