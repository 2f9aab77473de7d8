// Stand-in for the host platform.
package kd.bos.print.core.plugin;

public class AbstractPrintPlugin {
}
