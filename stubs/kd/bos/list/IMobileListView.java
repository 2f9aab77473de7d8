// Stand-in for the host platform.
package kd.bos.list;

/** The view of a mobile list. */
public interface IMobileListView extends IListView {
}
