// Stand-in for the host platform.
package kd.bos.form.control.events;


/** Hears text entered in a search box. */
public interface SearchEnterListener {
    default void search(SearchEnterEvent e) {
    }
}
