// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.host.Registry;

/**
 * A tab control. {@link #activeTab(String)} switches the current page without any event;
 * {@link #selectTab(String)} (also host-side: the user picks a page) switches and fires the
 * tab-select listeners. The current page is at first the first of the registry's tabs, else null.
 */
public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    /** The selected tab; at first the first tab of registry {@code form.<formId>.tabs.<key>=tab,...}. */
    public String getCurrentTab() {
        if (currentTab == null && getView() != null) {
            List<String> tabs = Registry.list("form." + getView().getFormShowParameter().getFormId() + ".tabs." + getKey());
            currentTab = tabs.isEmpty() ? null : tabs.get(0);
        }
        return currentTab;
    }

    public void selectTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(evt);
        }
    }
}
