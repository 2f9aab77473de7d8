// Stand-in for the host platform: the rows of an entry in a print data row.
package kd.bos.print.core.data.field;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CollectionField implements Field {

    private final List<DataRowSet> value;

    public CollectionField(List<DataRowSet> value) {
        this.value = value;
    }

    @Override
    public List<DataRowSet> getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
