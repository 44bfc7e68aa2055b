/*
 * Checks the entered password with the reader's document helper and, on a match, decrypts into the
 * reader's libsDir; with no helper stored, passwordValid stays false.
 */
package com.TalmeTix;

import com.quaviza.task.Task;

final class PasswordCheckTask extends Task
{
    private TalmeTix reader;
    String password = "";
    boolean passwordValid = false;
    String decryptedPath = "";

    PasswordCheckTask(TalmeTix reader)
    {
        this.reader = reader;
        notifyCallback = true;
    }

	@Override
    protected final void execute()
    {
        if (reader.docHelper != null)
        {
            passwordValid = reader.docHelper.verifyPassword(password);
            if (passwordValid)
            {
                decryptedPath = reader.docHelper.decryptTo(reader.libsDir);
            }
        }
    }
}
