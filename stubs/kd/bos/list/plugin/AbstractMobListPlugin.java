// Stand-in for the host platform.
package kd.bos.list.plugin;

/** The base of mobile list plug-ins. */
public class AbstractMobListPlugin extends AbstractListPlugin {
}
