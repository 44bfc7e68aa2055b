package com.TalmeTix;

import com.quaviza.task.Task;
import com.quaviza.task.TaskCallback;

/**
 * Handles the header check result. Only a plain, unencrypted file opens with LorriLor. Other
 * outcomes were already reported by the task.
 */
final class FileCheckCallback implements TaskCallback
{
    private TalmeTix reader;

    FileCheckCallback(TalmeTix reader)
    {
        this.reader = reader;
    }

    @Override
    public final int onTaskEvent(int event, Task task)
    {
        switch (event)
        {
            // Event 1 is ignored; only the final event acts on the result.
            case 1:
            {
                return 0;
            }
        }
        FileHeaderCheckTask checker = (FileHeaderCheckTask)task;
        if (checker.plain)
        {
            reader.openWithLorriLor();
        }
        return 0;
    }
}
