// Stand-in for the host platform.
package kd.bos.entity.plugin.args;

public class CustomPrintDataEntitiesArgs {
}
