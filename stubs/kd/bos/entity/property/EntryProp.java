// Stand-in for the host platform: an entry of an entity; its rows are of its item type (an EntryType).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {

    private int defaultRows = 1;

    public EntryProp() {
    }

    public EntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }

    /** How many rows a new bill gets in this entry. */
    public int getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }
}
