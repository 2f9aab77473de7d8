// Stand-in for the host platform.
package kd.bos.ext.data.idi.formplugin;

public class SmartPanelPlugin {
}
