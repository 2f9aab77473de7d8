// Stand-in for the host platform: the type of the rows of an entry.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
