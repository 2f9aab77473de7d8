// Stand-in for the host platform.
package kd.bos.form.container;

/** A page of a tab control. */
public class TabPage extends Container {
    public void setMessage(String message) {
        putProperty("message", message);
    }
}
