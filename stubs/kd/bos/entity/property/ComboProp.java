// Stand-in for the host platform: a drop-down field with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The display name of the item with this value (null when no item has it). */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return null;
    }
}
