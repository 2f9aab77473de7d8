// Stand-in for the host platform: a base-data field whose base entity is chosen by a type field beside it.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    /** The name of the drop-down field that holds the base entity number. */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
