// Stand-in for the host platform.
package kd.bos.form.control;

/** A button. */
public class Button extends Control {
    public Button() {
    }

    public Button(String key) {
        super(key);
    }

    public void setText(String text) {
        putProperty("text", text);
    }
}
