// Stand-in for the host platform.
package kd.bos.list;

public class ListFilterParameter {
}
