// Stand-in for the host platform: the design-time description of an entry grid and its columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryGrid> {

    private final List<ControlAp<?>> items = new ArrayList<>();
    private boolean showSelChexkbox;
    private boolean collapsible;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public boolean isShowSelChexkbox() {
        return showSelChexkbox;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    @Override
    protected String getType() {
        return "entrygrid";
    }

    /** The runtime grid of the entry whose key is this grid's key. */
    @Override
    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        grid.setEntryKey(getKey());
        return grid;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("showSelChexkbox", showSelChexkbox);
        map.put("collapsible", collapsible);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            columns.add(item.createControl());
        }
        map.put("items", columns);
        return map;
    }
}
