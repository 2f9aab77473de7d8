// Stand-in for the host platform: the rows of a multi-select base-data field (each row holds "fbasedataid").
package kd.bos.dataentity.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        super(type, parent, rows);
    }
}
