// Stand-in for the host platform.
package kd.bos.form.cardentry;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

/** An entry shown as cards (mobile): can show or hide controls inside one card. */
public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new LinkedHashMap<>();

    public CardEntry() {
    }

    public CardEntry(String key) {
        super(key);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            childVisible.put(row + ":" + k, visible);
        }
        putProperty("childVisible", childVisible);
    }

    public boolean isChildVisible(int row, String key) {
        Boolean v = childVisible.get(row + ":" + key);
        return v == null || v;
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        putProperty("childEnable:" + row + ":" + Arrays.toString(keys), enable);
    }
}
