// Stand-in for the host platform.
package kd.bos.form.control.events;


/** Hears clicks on tree nodes. */
public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent e) {
    }
}
