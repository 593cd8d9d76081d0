// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * Checks that an org may be used by a tax app. Every check answers true when the org is REFUSED,
 * after saying why on the view (when one is given). {@link #check} includes the licence check,
 * which refuses every org (no org is licensed), so it always refuses.
 */
public class OrgCheckUtil {

    /** The org checks, then the licence check (which always refuses). */
    public static boolean check(IFormView view, String orgId, String appId, String taxType) {
        if (withoutLicenseCheck(view, orgId, appId, taxType)) {
            return true;
        }
        return LicenseCheckServiceHelper.check(Long.valueOf(orgId), view, appId);
    }

    /** The same as check; draftType names the draft the org is checked for. */
    public static boolean check(IFormView view, String orgId, String appId, String taxType, String draftType) {
        return check(view, orgId, appId, taxType);
    }

    /** The checks for zero declaring: the org checks, and the org must not be logged out. */
    public static boolean zeroDeclareCheck(IFormView view, String orgId, String appId, String taxType) {
        if (withoutLicenseCheck(view, orgId, appId, taxType)) {
            return true;
        }
        return LicenseCheckServiceHelper.checkOrgIsLogout(Long.valueOf(orgId), view, appId);
    }

    /**
     * The org checks: an org is given, it is enabled with a usable (audited, enabled) tax main
     * record, and for "yhs" / "hjbhs" its tax main record has that tax card.
     */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String taxType) {
        if (orgId == null || orgId.trim().isEmpty()) {
            return refuse(view, "Please choose an org.");
        }
        Long id = Long.valueOf(orgId.trim());
        if (orgEnable(view, id, true)) {
            return true;
        }
        Boolean card = null;
        if ("yhs".equals(taxType)) {
            card = TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(id).getData();
        } else if ("hjbhs".equals(taxType)) {
            card = TaxcMainDataServiceHelper.isTaxcMainHjbhsEnableByOrgId(id).getData();
        }
        if (Boolean.FALSE.equals(card)) {
            return refuse(view, String.format("The org %s has no %s tax card.", orgId, taxType));
        }
        return false;
    }

    /** True (refused) when the org is disabled (bos_org enable "0") or has no usable tax main record. */
    public static boolean orgEnable(IFormView view, long orgId, boolean showMessage) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "enable", new QFilter[]{new QFilter("id", "=", orgId)});
        String reason = null;
        if (org == null || "0".equals(org.getString("enable"))) {
            reason = String.format("The org %s does not exist or is disabled.", orgId);
        } else if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).isSuccess()) {
            reason = String.format("The taxpayer %s is not audited or is disabled.", orgId);
        }
        if (reason == null) {
            return false;
        }
        return showMessage ? refuse(view, reason) : true;
    }

    /** The org to preselect: the given org when it is in the list, else the first of the list, else null. */
    public static Long setDefaultOrg(IFormView view, Long orgId, DynamicObjectCollection orgs) {
        if (orgs == null || orgs.isEmpty()) {
            return null;
        }
        for (DynamicObject org : orgs) {
            if (orgId != null && orgId == org.getLong("id")) {
                return orgId;
            }
        }
        return orgs.get(0).getLong("id");
    }

    private static boolean refuse(IFormView view, String message) {
        if (view != null) {
            view.showErrorNotification(message);
        }
        return true;
    }
}
