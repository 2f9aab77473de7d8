// Stand-in for the host platform.
package kd.bos.form.plugin.impt;

public class BatchImportPlugin {
}
