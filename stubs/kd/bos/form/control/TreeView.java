// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * A tree control: keeps the nodes added to it (each with its children), the focused node and the
 * node-click listeners. {@link #treeNodeClick(String, String)} fires the listeners.
 * Host-side: {@link #getNodes()} the top nodes as added; {@link #getFocusNodeId()};
 * {@link #clickNode(String)} focuses the node with that id (found in the added nodes and their
 * children) and fires the click with its parent id.
 */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private String focusNodeId;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
    }

    public void deleteAllNodes() {
        nodes.clear();
        focusNodeId = null;
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
    }

    /** Fires a click on the node: each listener gets the parent and node ids. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(evt);
        }
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void clickNode(String nodeId) {
        TreeNode node = null;
        for (TreeNode n : nodes) {
            node = n.getTreeNode(nodeId);
            if (node != null) {
                break;
            }
        }
        focusNodeId = nodeId;
        treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }
}
