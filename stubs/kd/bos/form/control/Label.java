// Stand-in for the host platform.
package kd.bos.form.control;

/** A text label. */
public class Label extends Control {
    public Label() {
    }

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        putProperty("text", text);
    }

    public String getText() {
        return (String) getProperty("text");
    }

    public void setForeColor(String color) {
        putProperty("foreColor", color);
    }
}
