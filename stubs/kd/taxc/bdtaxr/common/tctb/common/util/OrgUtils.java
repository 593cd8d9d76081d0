// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Orgs (bos_org: name, enable, parent) and tax orgs (bastax_taxorg: org, status) for trees and
 * pickers: the permitted tax orgs are the orgs the current user may view that have a tax org record.
 */
public class OrgUtils {
    /** The org view used by default (the administrative structure). */
    private static final long DEFAULT_VIEW_ID = 1L;

    public static long getLocalDefaultViewId() {
        return DEFAULT_VIEW_ID;
    }

    public static String getOrgNameById(String orgId) {
        DynamicObject org = orgId == null ? null
                : QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", Long.valueOf(orgId))});
        return org == null ? null : org.getString("name");
    }

    /** The status of the org's tax org record, or null when it has none. */
    public static String getOrgStatusById(String orgId) {
        DynamicObject taxOrg = orgId == null ? null
                : QueryServiceHelper.queryOne("bastax_taxorg", "status", new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId))});
        return taxOrg == null ? null : taxOrg.getString("status");
    }

    /**
     * The permitted tax orgs for the app and entity as flat tree nodes (id, org name, parent org id).
     * taxType names the tax the tree is for; the tax org records do not narrow by it.
     */
    public static List<TreeNode> getAllPermNodes(String appId, String entityId, String taxType) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject org : permittedTaxOrgs(appId, entityId, PermissionUtils.PERM_VIEW)) {
            TreeNode node = new TreeNode();
            node.setId(String.valueOf(org.getPkValue()));
            node.setText(org.getString("name"));
            Object parent = org.get("parent.id");
            node.setParentid(parent == null ? null : String.valueOf(parent));
            nodes.add(node);
        }
        return nodes;
    }

    /** Fills the tree view with the permitted tax orgs of the view's app and entity (see TreeUtils.build). */
    public static void buildOrgTree(IFormView view, TreeView treeView, IPageCache cache) {
        List<TreeNode> nodes = getAllPermNodes(view.getFormShowParameter().getAppId(), view.getEntityId(), null);
        TreeUtils.build(treeView, nodes, cache, false);
    }

    /**
     * Restricts an org picker to the permitted tax orgs. appId and entityId default to the view's,
     * permItemId to the view permission.
     */
    public static void addFilterByConditionBeforeF7Select(BeforeF7SelectEvent event, IFormView view, String appId,
            String entityId, String permItemId) {
        String app = appId != null ? appId : view.getFormShowParameter().getAppId();
        String entity = entityId != null ? entityId : view.getEntityId();
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : permittedTaxOrgs(app, entity, permItemId != null ? permItemId : PermissionUtils.PERM_VIEW)) {
            ids.add(Long.valueOf(String.valueOf(org.getPkValue())));
        }
        event.addCustomQFilter(new QFilter("id", "in", ids));
    }

    private static List<DynamicObject> permittedTaxOrgs(String appId, String entityId, String permItemId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,name,parent", permFilter(perm))) {
            if (isTaxOrg(org.getPkValue())) {
                out.add(org);
            }
        }
        return out;
    }

    /** The filter on bos_org ids that a permission result allows (none when it grants all orgs without a list). */
    static QFilter[] permFilter(HasPermOrgResult perm) {
        List<Long> ids = perm.getHasPermOrgs();
        return perm.hasAllOrgPerm() && (ids == null || ids.isEmpty()) ? new QFilter[0]
                : new QFilter[]{new QFilter("id", "in", ids == null ? new ArrayList<Long>() : ids)};
    }

    /** Whether the org has a tax org (bastax_taxorg) record. */
    static boolean isTaxOrg(Object orgId) {
        return QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
