// Stand-in for the host platform.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/** A search box. */
public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The user enters a text. */
    public void enter(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text, key);
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            l.search(e);
        }
    }
}
