// Stand-in for the host platform.
package kd.bos.entity.list.column;

public class ColumnDesc {
}
