// Stand-in for the host platform.
package kd.bos.form.control.events;


/** Hears tab selection. */
public interface TabSelectListener {
    default void tabSelected(TabSelectEvent e) {
    }
}
