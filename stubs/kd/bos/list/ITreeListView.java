// Stand-in for the host platform.
package kd.bos.list;

import kd.bos.form.control.TreeView;

/** The tree beside a tree list. */
public interface ITreeListView {
    TreeView getTreeView();
}
