// Stand-in for the host platform.
package kd.bos.form.events;


/** Hears a list setting its filters. */
public interface SetFilterListener {
    default void setFilter(SetFilterEvent e) {
    }
}
