// Stand-in for the host platform: the type of the rows of an entry.
package kd.bos.entity;

public class EntryType extends EntityType {

    /** The rows a new object's entry starts with (the designer's default row count). */
    private int defaultRows;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    public int getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }
}
