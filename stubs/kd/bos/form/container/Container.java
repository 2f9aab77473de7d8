// Stand-in for the host platform.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A panel holding controls. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public Container() {
    }

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<? extends Control> controls) {
        items.addAll(controls);
        putProperty("items", keys());
    }

    public void insertControls(int index, List<? extends Control> controls) {
        items.addAll(Math.min(index, items.size()), controls);
        putProperty("items", keys());
    }

    public void deleteControls(String... keys) {
        for (String k : keys) {
            items.removeIf(c -> k.equals(c.getKey()));
        }
        putProperty("items", keys());
    }

    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (Control c : items) {
            keys.add(c.getKey());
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
