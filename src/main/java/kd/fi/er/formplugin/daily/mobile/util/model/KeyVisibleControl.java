package kd.fi.er.formplugin.daily.mobile.util.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * Collects visibility changes of controls and applies them together on refreshView; the last
 * setting of a key wins.
 */
public class KeyVisibleControl {

    private final IFormView view;
    /**
     * Insertion order is the order the view is updated in. Setting a key again keeps its place but
     * takes the new value.
     */
    private final Map<String, Boolean> visibleByKey = new LinkedHashMap<>();

    public KeyVisibleControl(IFormView view) {
        this.view = view;
    }

    public void setTrue(String... keys) {
        set(Boolean.TRUE, keys);
    }

    public void setFalse(String... keys) {
        set(Boolean.FALSE, keys);
    }

    private void set(Boolean visible, String... keys) {
        // Calling with no keys records nothing.
        for (String key : keys) {
            visibleByKey.put(key, visible);
        }
    }

    /**
     * Applies the collected settings to the view and forgets them.
     */
    public void refreshView() {
        for (Map.Entry<String, Boolean> entry : visibleByKey.entrySet()) {
            view.setVisible(entry.getValue(), entry.getKey());
        }
        // The map is cleared, so the next refresh applies only later changes.
        visibleByKey.clear();
    }
}
