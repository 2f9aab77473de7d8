// Stand-in for the host platform.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.IFormPlugin;

/** The events of a bill plug-in. */
public interface IBillPlugin extends IFormPlugin {
    void afterCopyData(EventObject e);
}
