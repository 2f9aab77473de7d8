// Stand-in for the host platform.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field's value changed: the field and each change. */
public class PropertyChangedArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;
    private final String key;

    public PropertyChangedArgs(Object source, String key, IDataEntityProperty property, ChangeData[] changeSet) {
        super(source);
        this.key = key;
        this.property = property;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }

    /** The key of the field that changed. */
    public String getKey() {
        return key;
    }
}
