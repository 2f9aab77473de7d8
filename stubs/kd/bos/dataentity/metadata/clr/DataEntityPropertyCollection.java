// Stand-in for the host platform: the ordered properties of an entity type, found by index or name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        for (IDataEntityProperty p : this) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** The property names, in order. */
    public java.util.Set<String> keySet() {
        java.util.Set<String> names = new java.util.LinkedHashSet<String>();
        for (IDataEntityProperty p : this) {
            names.add(p.getName());
        }
        return names;
    }

    @Override
    public boolean contains(Object o) {
        if (o instanceof String) {
            return containsKey((String) o);
        }
        return super.contains(o);
    }
}
