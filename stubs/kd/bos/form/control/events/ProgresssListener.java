// Stand-in for the host platform.
package kd.bos.form.control.events;


/** Hears a progress bar asking how far it is. */
public interface ProgresssListener {
    default void onProgress(ProgressEvent e) {
    }
}
