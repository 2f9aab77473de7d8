// Stand-in for the host platform.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: once started it asks its listeners how far the work is. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        putProperty("started", true);
        poll();
    }

    public void stop() {
        started = false;
        putProperty("started", false);
    }

    /** Asks the listeners for the progress, as the client does while the bar runs. */
    public int poll() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        putProperty("progress", e.getProgress());
        return e.getProgress();
    }

    public boolean isStarted() {
        return started;
    }
}
