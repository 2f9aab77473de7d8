// Stand-in for the host platform.
package kd.bos.list.events;


/** Hears clicks on list rows. */
public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent e) {
    }

    default void listRowDoubleClick(ListRowClickEvent e) {
    }
}
