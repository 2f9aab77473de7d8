// Stand-in for the host platform: base of the print service plug-ins; the print runner calls them with the bills read for printing.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

public class AbstractPrintServicePlugin {

    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
    }
}
