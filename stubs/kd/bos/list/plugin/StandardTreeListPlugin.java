// Stand-in for the host platform.
package kd.bos.list.plugin;

public class StandardTreeListPlugin {
}
