// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control.events;

/** Listens to clicks on tree nodes. */
public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
