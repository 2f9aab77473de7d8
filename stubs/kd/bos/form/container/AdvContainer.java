// Stand-in for the host platform.
package kd.bos.form.container;

/** A collapsible panel with a title bar. */
public class AdvContainer extends Container {
}
