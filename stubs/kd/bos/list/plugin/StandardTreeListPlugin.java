// Stand-in for the host platform.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;

/** A list plug-in with a tree beside the list: its tree model and tree view. */
public class StandardTreeListPlugin extends AbstractListPlugin {
    private final ITreeModel treeModel = new ITreeModel() {
        private TreeNode root = new TreeNode(null, "0", "", true);
        private Object currentNodeId;

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public String getCurrentNodeId() {
            return currentNodeId != null ? String.valueOf(currentNodeId) : root == null ? null : String.valueOf(root.getId());
        }

        @Override
        public void setCurrentNodeId(Object nodeId) {
            this.currentNodeId = nodeId;
        }
    };

    private final ITreeListView treeListView = new ITreeListView() {
        @Override
        public TreeView getTreeView() {
            return getView().getControl("treeview");
        }
    };

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
    }
}
