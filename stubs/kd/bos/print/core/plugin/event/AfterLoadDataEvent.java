// Stand-in for the host platform.
package kd.bos.print.core.plugin.event;

public class AfterLoadDataEvent {
}
