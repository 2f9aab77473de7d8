// Stand-in for the host platform.
package kd.bos.form.plugin;

public class AbstractMobFormPlugin {
}
