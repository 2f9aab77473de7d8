// Stand-in for the host platform.
package kd.bos.form.plugin.list;

public class AbstractMobF7Plugin {
}
