// Stand-in for the host platform.
package kd.bos.print.core.data;

public class DataRowSet {
}
