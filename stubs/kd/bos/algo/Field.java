// Stand-in for the host platform: a column of a DataSet.
package kd.bos.algo;

public class Field {

    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
