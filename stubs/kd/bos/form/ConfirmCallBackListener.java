// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Which plug-in hears confirmCallBack when a confirm box is answered, with which callback id. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
