// Stand-in for the host platform.
package kd.bos.filter;

public class FilterColumn {
}
