// Stand-in for the host platform.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

/** The tree beside a tree list: its root and the node in focus. */
public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    String getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);
}
