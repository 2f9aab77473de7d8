// Stand-in for the host platform.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/** A tree: its nodes, the checked ones, and its click listeners. */
public class TreeView extends Control {
    /** Which nodes are checked. */
    public static class TreeState {
        private final List<String> checkedNodeIds = new ArrayList<>();
        private final List<Map<String, Object>> checkedNodes = new ArrayList<>();

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return checkedNodes;
        }
    }

    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState state = new TreeState();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    public void addNode(TreeNode node) {
        nodes.add(node);
        putProperty("nodes", nodes.size());
    }

    public void updateNode(TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            if (String.valueOf(nodes.get(i).getId()).equals(String.valueOf(node.getId()))) {
                nodes.set(i, node);
            }
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        putProperty("nodes", 0);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** Puts the focus on a node. */
    public void focusNode(TreeNode node) {
        putProperty("focus", node == null ? null : String.valueOf(node.getId()));
    }

    public void expand(String nodeId) {
        putProperty("expanded", nodeId);
    }

    public void checkNodes(List<TreeNode> checked) {
        for (TreeNode n : checked) {
            String id = String.valueOf(n.getId());
            if (!state.checkedNodeIds.contains(id)) {
                state.checkedNodeIds.add(id);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", n.getId());
                m.put("text", n.getText());
                m.put("parentid", n.getParentid());
                state.checkedNodes.add(m);
            }
        }
    }

    public void uncheckNode(String nodeId) {
        state.checkedNodeIds.remove(nodeId);
        state.checkedNodes.removeIf(m -> nodeId.equals(m.get("id")));
    }

    public TreeState getTreeState() {
        return state;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /** The user clicks a node. */
    public void treeNodeClick(Object parentNodeId, Object nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(e);
        }
    }
}
