// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tree helpers. A built tree is kept in the page cache as JSON under the tree control's key (one
 * root node; several roots hang under a root without id and text); the ids of expanded nodes are
 * kept, comma separated, under {@code <key>_expanded}.
 */
public class TreeUtils {

    /** The nodes whose parent is not in the list (in list order). */
    public static List<TreeNode> findRoot(List<TreeNode> nodes) {
        Set<String> ids = new LinkedHashSet<>();
        for (TreeNode n : nodes) {
            ids.add(n.getId());
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode n : nodes) {
            if (n.getParentid() == null || !ids.contains(n.getParentid())) {
                roots.add(n);
            }
        }
        return roots;
    }

    /** The page-cache value of the key read from JSON as the type; null when absent. */
    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        String json = cache.get(key);
        return json == null || json.isEmpty() ? null : SerializationUtils.fromJsonString(json, type);
    }

    /**
     * Links the flat node list into a tree by parent id, adds the roots to the tree view and keeps
     * the tree in the page cache; with expandAll every node is marked expanded.
     */
    public static void build(TreeView treeView, List<TreeNode> nodes, IPageCache cache, boolean expandAll) {
        Map<String, TreeNode> byId = new HashMap<>();
        for (TreeNode n : nodes) {
            n.setChildren(null);
            byId.put(n.getId(), n);
        }
        List<TreeNode> roots = findRoot(nodes);
        for (TreeNode n : nodes) {
            TreeNode parent = n.getParentid() == null ? null : byId.get(n.getParentid());
            if (parent != null && !roots.contains(n)) {
                parent.addChild(n);
            }
        }
        treeView.addNodes(roots);
        TreeNode root;
        if (roots.size() == 1) {
            root = roots.get(0);
        } else {
            root = new TreeNode();
            root.setChildren(new ArrayList<>(roots));
        }
        cache.put(treeView.getKey(), SerializationUtils.toJsonString(root));
        if (expandAll) {
            expand(treeView, cache, Integer.MAX_VALUE);
        }
    }

    /** Marks the nodes of the tree view above the level expanded (level 1: the top nodes). */
    public static void expand(TreeView treeView, IPageCache cache, int level) {
        Set<String> expanded = new LinkedHashSet<>();
        String old = cache.get(treeView.getKey() + "_expanded");
        if (old != null && !old.isEmpty()) {
            for (String id : old.split(",")) {
                expanded.add(id);
            }
        }
        collect(treeView.getNodes(), 1, level, expanded);
        cache.put(treeView.getKey() + "_expanded", String.join(",", expanded));
    }

    private static void collect(List<TreeNode> nodes, int depth, int level, Set<String> out) {
        if (nodes == null || depth > level) {
            return;
        }
        for (TreeNode n : nodes) {
            if (n.getChildren() != null && !n.getChildren().isEmpty()) {
                out.add(n.getId());
                collect(n.getChildren(), depth + 1, level, out);
            }
        }
    }

    /** Focuses the node with the id in the tree view and fires its click; nothing when it is not there. */
    public static void checkNode(IPageCache cache, TreeView treeView, String nodeId) {
        TreeNode node = find(treeView, nodeId);
        if (node != null) {
            treeView.focusNode(node);
            treeView.treeNodeClick(node.getParentid(), node.getId());
        }
    }

    /** Checks the first node of the tree view. */
    public static void checkFirstNode(IPageCache cache, TreeView treeView) {
        if (!treeView.getNodes().isEmpty()) {
            checkNode(cache, treeView, treeView.getNodes().get(0).getId());
        }
    }

    static TreeNode find(TreeView treeView, String nodeId) {
        if (nodeId == null) {
            return null;
        }
        for (TreeNode top : treeView.getNodes()) {
            TreeNode n = top.getTreeNode(nodeId);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    /**
     * The orgs (bos_org: id, number, name) of the permission result, all orgs when it grants all
     * without a list; with taxOrgOnly only the orgs that are tax orgs (have a bastax_taxorg record).
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult result, Boolean taxOrgOnly) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name", OrgUtils.permFilter(result));
        if (Boolean.TRUE.equals(taxOrgOnly)) {
            orgs.removeIf(o -> !OrgUtils.isTaxOrg(o.getLong("id")));
        }
        return orgs;
    }
}
