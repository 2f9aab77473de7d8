// Stand-in for the host platform: a column of a list's common filter (a drop-down of values, may be required).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private List<ComboItem> comboItems = new ArrayList<>();
    private boolean mustInput;
    private String type;

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The kind of the column (for example "enum" for a drop-down). */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
