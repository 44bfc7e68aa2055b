package com.quaviza.task;

/**
 * Work for a TaskRunner. The callback hears event 1 when the task starts and event 2 when it has
 * ended, the latter only when notifyCallback was set by then.
 */
public abstract class Task {
    public TaskCallback callback = null;
    /**
     * Read on the worker right after execute, so it must be set by the end of execute to get event
     * 2.
     */
    public boolean notifyCallback = false;

    protected abstract void execute();
}
