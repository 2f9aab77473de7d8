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

    /** A file the user uploads here (its url in the file service): upload, then afterUpload unless cancelled, to the listeners. */
    public void upload(String url) {
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(this, new Object[] {url}, null, key);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(e);
        }
        if (e.isCancel()) {
            return;
        }
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(e);
        }
    }
}
