// Stand-in for the host platform.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

/** An image. */
public class Image extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void setUrl(String url) {
        putProperty("url", url);
    }

    public String getUrl() {
        return (String) getProperty("url");
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
