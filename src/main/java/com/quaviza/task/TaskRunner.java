package com.quaviza.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one at a time off the main thread and posts their events to the main thread. After
 * shutdown no task runs and no event is posted.
 */
public final class TaskRunner {
    public static final int EVENT_STARTED = 1;
    public static final int EVENT_FINISHED = 2;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean shutdown = false;

    public void submit(final Task task) {
        if (shutdown) return;
        executor.execute(() -> {
            // Checked again on the worker, so tasks queued before shutdown do not start after it.
            if (shutdown) return;
            post(task, EVENT_STARTED);
            task.execute();
            if (task.notifyCallback) post(task, EVENT_FINISHED);
        });
    }

    private void post(final Task task, final int event) {
        if (task.callback == null) return;
        mainHandler.post(() -> {
            // Checked on the main thread as well, since events posted before shutdown may still be
            // waiting there.
            if (!shutdown) task.callback.onTaskEvent(event, task);
        });
    }

    public void shutdown() {
        // Set before shutdownNow so events from a task still running are dropped when they reach
        // the main thread.
        shutdown = true;
        executor.shutdownNow();
    }
}
