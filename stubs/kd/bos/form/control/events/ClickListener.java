// Stand-in for the host platform.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Hears clicks on a control. */
public interface ClickListener {
    default void beforeClick(BeforeClickEvent e) {
    }

    default void click(EventObject e) {
    }
}
