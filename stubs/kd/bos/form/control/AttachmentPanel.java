// Stand-in for the host platform.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** A panel of attachments: the files it holds, and listeners told of uploads and removals. */
public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<AttachmentOperaClickListener> operaListeners = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addOperaClickListener(AttachmentOperaClickListener listener) {
        operaListeners.add(listener);
    }

    /** Adds files (each a map of name, url, size ...), telling the listeners. */
    public void upload(List<Map<String, Object>> files) {
        UploadEvent e = new UploadEvent(this, files.toArray(), key, key);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(e);
        }
        if (e.isCancel()) {
            return;
        }
        attachments.addAll(files);
        putProperty("attachments", attachments.size());
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(e);
        }
    }

    /** Removes a file, telling the listeners. */
    public void remove(Map<String, Object> file) {
        UploadEvent e = new UploadEvent(this, new Object[] {file}, key, key);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.remove(e);
        }
        if (e.isCancel()) {
            return;
        }
        Object uid = file.get("uid");
        attachments.removeIf(a -> a == file || (uid != null && uid.equals(a.get("uid"))));
        putProperty("attachments", attachments.size());
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterRemove(e);
        }
    }
}
