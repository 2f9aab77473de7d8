// Stand-in for the host platform.
package kd.bos.form.control;

/** An icon. */
public class Vector extends Control {
    public void setFontClass(String fontClass) {
        putProperty("fontClass", fontClass);
    }
}
