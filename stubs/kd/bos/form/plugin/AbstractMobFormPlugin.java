// Stand-in for the host platform.
package kd.bos.form.plugin;

/** The base of mobile form plug-ins. */
public class AbstractMobFormPlugin extends AbstractFormPlugin {
}
