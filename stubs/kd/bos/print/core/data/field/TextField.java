// Stand-in for the host platform: a text value in a print data row.
package kd.bos.print.core.data.field;

public class TextField implements Field {

    private final String value;

    public TextField(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
