// Stand-in for the host platform.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

/** All rows of an entry were deleted. */
public class AfterDeleteEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String entryKey;
    private final EntryProp entryProp;

    public AfterDeleteEntryEventArgs(Object source, String entryKey, EntryProp entryProp) {
        super(source);
        this.entryKey = entryKey;
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
