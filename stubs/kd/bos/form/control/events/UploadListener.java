// Stand-in for the host platform.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Hears uploads to and removals from a control. */
public interface UploadListener {
    default void beforeUpload(EventObject e) {
    }

    default void upload(UploadEvent e) {
    }

    default void afterUpload(UploadEvent e) {
    }

    default void remove(UploadEvent e) {
    }

    default void afterRemove(UploadEvent e) {
    }
}
