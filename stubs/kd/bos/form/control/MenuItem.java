// Stand-in for the host platform.
package kd.bos.form.control;

/** An item of a menu. */
public class MenuItem extends Control {
    public void setCustomeStyles(String styles) {
        putProperty("styles", styles);
    }

    public void setText(String text) {
        putProperty("text", text);
    }
}
