// Stand-in for the host platform.
package kd.bos.extplugin;

public class PluginProxy<T> {
}
