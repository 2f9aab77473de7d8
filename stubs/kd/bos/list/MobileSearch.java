// Stand-in for the host platform.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Search;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

/** The search box of a mobile page: its text, and listeners told when it changes (a search box, entered like any). */
public class MobileSearch extends Search {
    private final List<MobileSearchTextChangeListener> listeners = new ArrayList<>();
    private String text;

    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
        listeners.add(listener);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        putProperty("text", text);
    }

    /** The user types a text. */
    public void changeText(String newText) {
        setText(newText);
        MobileSearchTextChangeEvent e = new MobileSearchTextChangeEvent(this, newText);
        for (MobileSearchTextChangeListener l : new ArrayList<>(listeners)) {
            l.click(e);
        }
    }
}
