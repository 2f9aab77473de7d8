// Stand-in for the host platform.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A panel holding controls. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    /** Controls added at run time, as the client gets them: their metadata (key, type, name...). */
    private final List<Map<String, Object>> added = new ArrayList<>();

    public Container() {
    }

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }

    /** Adds controls at run time, given by their metadata (ControlAp.createControl()). */
    public void addControls(List<Map<String, Object>> controls) {
        added.addAll(controls);
        putProperty("items", keys());
    }

    /** Inserts controls at run time at a position among those added; a negative one puts them first. */
    public void insertControls(int index, List<Map<String, Object>> controls) {
        added.addAll(index < 0 ? 0 : Math.min(index, added.size()), controls);
        putProperty("items", keys());
    }

    public void deleteControls(String... keys) {
        for (String k : keys) {
            items.removeIf(c -> k.equals(c.getKey()));
            added.removeIf(m -> k.equals(m.get("key")));
        }
        putProperty("items", keys());
    }

    /** The metadata of the controls added at run time, in their order. */
    public List<Map<String, Object>> getAddedControls() {
        return added;
    }

    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (Control c : items) {
            keys.add(c.getKey());
        }
        for (Map<String, Object> m : added) {
            String key = String.valueOf(m.get("key"));
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public void setCollapse(boolean collapse) {
        putProperty("collapse", collapse);
    }

    public void setText(String text) {
        putProperty("text", text);
    }

    public void setBackgroundImg(String url) {
        putProperty("backgroundImg", url);
    }
}
