// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Licence checks. No org holds a licence in this replacement: {@link #check} always answers
 * "not authorised" (true) and says so on the view when one is given.
 */
public class LicenseCheckServiceHelper {
    /** True = the org is not licensed for the app. Always true. */
    public static boolean check(Object orgId, IFormView view, String appId) {
        if (view != null) {
            view.showErrorNotification(String.format("The org %s has no licence for the app %s.", orgId, appId));
        }
        return true;
    }

    /**
     * True = the org is logged out: it has no tax org record (bastax_taxorg by org) or the org is
     * disabled (bos_org enable "0"). Says so on the view when one is given.
     */
    public static boolean checkOrgIsLogout(Long orgId, IFormView view, String appId) {
        boolean hasTaxOrg = QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{new QFilter("org", "=", orgId)});
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "enable", new QFilter[]{new QFilter("id", "=", orgId)});
        boolean logout = !hasTaxOrg || (org != null && "0".equals(org.getString("enable")));
        if (logout && view != null) {
            view.showErrorNotification(String.format("The org %s is logged out for the app %s.", orgId, appId));
        }
        return logout;
    }
}
