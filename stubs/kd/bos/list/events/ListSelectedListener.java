// Stand-in for the host platform.
package kd.bos.list.events;

import java.util.EventObject;

/** Hears rows chosen in a list. */
public interface ListSelectedListener {
    default void listSelected(EventObject e) {
    }
}
