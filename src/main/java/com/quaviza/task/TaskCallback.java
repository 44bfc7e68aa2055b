package com.quaviza.task;

/**
 * Hears a task's events on the main thread: 1 when it starts, 2 when it has ended.
 */
public interface TaskCallback {
    /**
     * TaskRunner ignores the returned value.
     */
    int onTaskEvent(int event, Task task);
}
