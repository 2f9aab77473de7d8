// Stand-in for the host platform.
package kd.bos.form.control.events;


/** Hears clicks on toolbar items. */
public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent e) {
    }

    default void itemClick(ItemClickEvent e) {
    }
}
