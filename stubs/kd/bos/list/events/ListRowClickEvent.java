// Stand-in for the host platform.
package kd.bos.list.events;

public class ListRowClickEvent {
}
