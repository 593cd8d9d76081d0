// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Which plug-in of the parent hears closedCallBack when a shown form closes, with which action id. */
public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
