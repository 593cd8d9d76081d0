// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.i18n;

import kd.bos.dataentity.resource.ResManager;

/** A translatable text: the default text, its resource id and the resource project. */
public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String system;

    public MultiLangEnumBridge(String description, String resourceId, String system) {
        this.description = description;
        this.resourceId = resourceId;
        this.system = system;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, system);
    }
}
