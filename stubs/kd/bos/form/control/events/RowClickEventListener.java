// Stand-in for the host platform.
package kd.bos.form.control.events;


/** Hears clicks on entry rows. */
public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {
    }

    default void entryRowDoubleClick(RowClickEvent e) {
    }
}
