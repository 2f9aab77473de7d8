// Stand-in for the host platform: base of the print template plug-ins; the print runner calls them for each data source.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;

public class AbstractPrintPlugin {

    public void afterLoadData(AfterLoadDataEvent evt) {
    }
}
