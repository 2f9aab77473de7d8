// Stand-in for the host platform.
package kd.bos.mvc.list;

public class ListDataProvider {
}
