// Stand-in for the host platform.
package kd.bos.metadata.form.control;

public class ButtonAp {
}
