// Stand-in for the host platform: base of the plug-ins of side panels that show information about the bill being edited.
package kd.bos.ext.data.idi.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SmartPanelPlugin extends AbstractFormPlugin {
}
