// Stand-in for the host platform: the design-time description of a flex panel.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Container> {

    @Override
    protected String getType() {
        return "flexpanel";
    }

    @Override
    public Container buildRuntimeControl() {
        return fill(new Container());
    }
}
