// Stand-in for the host platform.
package kd.bos.form.field.events;


/** Hears rows chosen in a base-data field's list. */
public interface AfterF7SelectListener {
    default void afterF7Select(AfterF7SelectEvent e) {
    }
}
