// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Permissions of the current user on a view's app and entity. */
public class PermissionUtils {
    /** The permission item of viewing a form's data. */
    public static final String PERM_VIEW = "view";

    /** The orgs where the current user may view the view's entity. */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                view.getFormShowParameter().getAppId(), view.getEntityId(), PERM_VIEW);
    }

    /** The orgs where the user holds the permission item on the app's entity. */
    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityId, String permItemId, long userId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
    }

    /** Whether the current user holds the permission item on the view's entity in the current org. */
    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(),
                view.getFormShowParameter().getAppId(), view.getEntityId(), permItemId) == 1;
    }

    /** The current user's org (the request's org). */
    public static Long getDefaultOrgId() {
        return RequestContext.get().getOrgId();
    }
}
