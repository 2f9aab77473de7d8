// Stand-in for the host platform.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/** A toolbar: clicking an item asks beforeItemClick of each listener (any may cancel), then itemClick. */
public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar() {
    }

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** Clicks an item; true when no listener cancelled it. */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        ItemClickEvent e = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(e);
        }
        return true;
    }
}
