// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Names of the apps, used as the app of operation-log entries. */
public class TaxNameUtil {
    /** The name of the app record (bos_devportal_bizapp, by number or id); the app id itself when there is none. */
    public static String getTaxName(String appId) {
        if (appId == null) {
            return null;
        }
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "name",
                new QFilter[]{new QFilter("number", "=", appId).or(new QFilter("id", "=", appId))});
        String name = app == null ? null : app.getString("name");
        return name == null || name.isEmpty() ? appId : name;
    }
}
