// Stand-in for the host platform: the rows of an entry (or a query result), each a DynamicObject.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private Object parent;
    private int startRowIndex;
    private final List<DynamicObject> deleteRows = new ArrayList<DynamicObject>();

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        if (rows != null) {
            addAll(rows);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null && !isEmpty()) {
            type = get(0).getDynamicObjectType();
        }
        return type;
    }

    public void setDynamicObjectType(DynamicObjectType type) {
        this.type = type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        if (parent != null) {
            for (DynamicObject row : this) {
                row.setParent(parent);
            }
        }
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    public List<DynamicObject> getDeleteRows() {
        return deleteRows;
    }

    /** Adds a new row of the collection's type and answers it. */
    public DynamicObject addNew() {
        DynamicObjectType t = getDynamicObjectType();
        if (t == null) {
            t = new DynamicObjectType();
            type = t;
        }
        DynamicObject row = new DynamicObject(t);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        adopt(row);
        return super.set(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            adopt(row);
        }
        return super.addAll(rows);
    }

    @Override
    public boolean addAll(int index, Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            adopt(row);
        }
        return super.addAll(index, rows);
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        if (row != null) {
            deleteRows.add(row);
        }
        return row;
    }

    @Override
    public boolean remove(Object o) {
        boolean removed = super.remove(o);
        if (removed && o instanceof DynamicObject) {
            deleteRows.add((DynamicObject) o);
        }
        return removed;
    }

    private void adopt(DynamicObject row) {
        if (row == null) {
            return;
        }
        if (type == null) {
            type = row.getDynamicObjectType();
        }
        if (parent != null) {
            row.setParent(parent);
        }
    }
}
