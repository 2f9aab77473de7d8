// Stand-in for the host platform.
package kd.bos.form.container;

public class AdvContainer {
}
