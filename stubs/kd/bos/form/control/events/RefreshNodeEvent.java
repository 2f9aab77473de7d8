// Stand-in for the host platform.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/** A tree node asks for its children. */
public class RefreshNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private List<TreeNode> childNodes;
    private List<QFilter> qFilters = new ArrayList<>();

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public List<TreeNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<TreeNode> childNodes) {
        this.childNodes = childNodes;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
