// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

/** Searching and stepping through a tree. */
public class SearchUtil {
    /** The nodes (depth first, the root included) whose text contains the text, ignoring case. */
    public static List<TreeNode> getList(String text, TreeNode root) {
        List<TreeNode> hits = new ArrayList<>();
        String needle = text == null ? "" : text.toLowerCase();
        walk(root, node -> {
            if (node.getText() != null && node.getText().toLowerCase().contains(needle)) {
                hits.add(node);
            }
        });
        return hits;
    }

    /**
     * Steps from the focused node to the node before ("...before" key, the first button) or after
     * (the other) it in depth-first order of the tree cached under treeKey, checks that node, and
     * enables the two buttons (previous, next) only where a further step is possible.
     */
    public static void getLeftOrRight(IPageCache cache, IFormView view, String key, TreeView treeView, String[] btns, String treeKey) {
        String json = cache.get(treeKey);
        if (json == null) {
            return;
        }
        List<TreeNode> order = new ArrayList<>();
        walk(SerializationUtils.fromJsonString(json, TreeNode.class), node -> {
            if (node.getId() != null) {
                order.add(node);
            }
        });
        if (order.isEmpty()) {
            return;
        }
        int at = -1;
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i).getId().equals(treeView.getFocusNodeId())) {
                at = i;
            }
        }
        boolean back = key != null && key.equals(btns[0]);
        int to = at < 0 ? 0 : Math.max(0, Math.min(order.size() - 1, at + (back ? -1 : 1)));
        TreeUtils.checkNode(cache, treeView, order.get(to).getId());
        view.setEnable(to > 0, btns[0]);
        view.setEnable(to < order.size() - 1, btns[1]);
    }

    private interface Visitor {
        void visit(TreeNode node);
    }

    private static void walk(TreeNode node, Visitor visitor) {
        if (node == null) {
            return;
        }
        visitor.visit(node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                walk(child, visitor);
            }
        }
    }
}
