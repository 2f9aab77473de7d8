// Stand-in for the host platform: a value in a print data row.
package kd.bos.print.core.data.field;

public interface Field {

    Object getValue();
}
