// Stand-in for the host platform.
package kd.bos.form.control;

/** A piece of HTML. */
public class Html extends Control {
    public void setConent(String content) {
        putProperty("content", content);
    }
}
