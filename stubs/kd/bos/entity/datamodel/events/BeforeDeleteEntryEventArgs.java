// Stand-in for the host platform.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

/** All rows of an entry are about to be deleted; a plug-in may cancel. */
public class BeforeDeleteEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String entryKey;
    private final EntryProp entryProp;

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public BeforeDeleteEntryEventArgs(Object source, String entryKey, EntryProp entryProp) {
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
