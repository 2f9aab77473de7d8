// Stand-in for the host platform.
package kd.bos.entity.plugin;

public class AbstractPrintServicePlugin {
}
