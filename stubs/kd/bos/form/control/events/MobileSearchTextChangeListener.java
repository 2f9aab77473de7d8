// Stand-in for the host platform.
package kd.bos.form.control.events;


/** Hears text changes of a mobile search box. */
public interface MobileSearchTextChangeListener {
    default void click(MobileSearchTextChangeEvent e) {
    }
}
