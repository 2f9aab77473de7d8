// Stand-in for the host platform.
package kd.bos.metadata.form.container;

public class FlexPanelAp {
}
