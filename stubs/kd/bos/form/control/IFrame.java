// Stand-in for the host platform.
package kd.bos.form.control;

/** A frame showing a page. */
public class IFrame extends Control {
    public void setSrc(String src) {
        putProperty("src", src);
    }

    public String getSrc() {
        return (String) getProperty("src");
    }
}
