// Stand-in for the host platform: runs background tasks; the stand-in runs each at once on the calling thread, so it keeps the caller's request context.
package kd.bos.ext.fi.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;

public class ThreadService {

    private static final List<String> FAILURES = new ArrayList<>();

    public static void execute(Runnable task, TaskType taskType) {
        execute(task, taskType, null);
    }

    /** Runs the task; a failure is recorded (as it would be in the pool's log) and does not reach the caller. */
    public static void execute(Runnable task, TaskType taskType, RequestContext context) {
        try {
            task.run();
        } catch (RuntimeException e) {
            synchronized (FAILURES) {
                FAILURES.add(taskType + ": " + e);
            }
        }
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType taskType) {
        return submit(task, taskType, null);
    }

    /** Runs the task; the future holds its result, or its failure. */
    public static <T> Future<T> submit(Callable<T> task, TaskType taskType, RequestContext context) {
        // The future is already done when it is returned, so get() never waits here, unlike on the
        // platform's pool.
        FutureTask<T> future = new FutureTask<>(task);
        future.run();
        return future;
    }

    /** The failures of the tasks run so far. */
    public static List<String> getFailures() {
        synchronized (FAILURES) {
            return new ArrayList<>(FAILURES);
        }
    }
}
