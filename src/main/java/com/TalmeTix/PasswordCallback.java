/*
 * Finishes a password check. Event 1 is ignored; any other event reports validpass to the host
 * through action 220 and, when the password matched, opens the decrypted copy.
 */
package com.TalmeTix;

import android.os.Bundle;

import com.quaviza.task.Task;
import com.quaviza.task.TaskCallback;

final class PasswordCallback implements TaskCallback
{
    private TalmeTix reader;

    PasswordCallback(TalmeTix reader)
    {
        this.reader = reader;
    }

    @Override
    public final int onTaskEvent(int event, Task task)
    {
        if (event == 1)
        {
            return 0;
        }
        PasswordCheckTask pwdChecker = (PasswordCheckTask)task;
        Bundle resultBundle = new Bundle();
        resultBundle.putBoolean("validpass", pwdChecker.passwordValid);
        if (reader.listener != null)
        {
            reader.listener.callbackAction(220, resultBundle, null);
        }
        if (pwdChecker.passwordValid)
        {
            String decryptedPath = pwdChecker.decryptedPath;
            // true marks the file as a decrypted copy, and openPptx writes this into the
            // encryption bundle as enc.
            reader.openPptx(decryptedPath, true);
        }
        return 0;
    }
}
