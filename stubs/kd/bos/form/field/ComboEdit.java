// Stand-in for the host platform.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** A drop-down field and the items it offers. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<ComboItem>() : items;
        putProperty("comboItems", comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
