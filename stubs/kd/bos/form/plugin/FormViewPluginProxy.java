// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.plugin;

import java.util.List;

/** The plug-ins of a view (a service of the view), in registration order. */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
