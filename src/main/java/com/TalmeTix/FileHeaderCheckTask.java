/*
 * Reads a file header and turns the result into the next step. A plain header sets plain and
 * notifyCallback so the callback can open the file. An encrypted header keeps the document helper
 * on the reader and reports either ENCRYPTED or NEED_PASSWORD, depending on what the host
 * supports. Type 3 and invalid headers report OPEN_FAILED, and any other value does nothing.
 */
package com.TalmeTix;

import android.os.Bundle;

import com.quaviza.office.EncryptedDocument;
import com.quaviza.common.ResultCode;
import com.quaviza.task.Task;
import com.quaviza.util.PathUtil;

import java.io.File;

final class FileHeaderCheckTask extends Task
{
    private TalmeTix reader;
    String filePath = "";
    boolean plain = false;

    FileHeaderCheckTask(TalmeTix reader)
    {
        this.reader = reader;
    }

	@Override
    protected final void execute()
    {
        EncryptedDocument docHelper = new EncryptedDocument();
        int headerType = docHelper.checkHeader(new File(filePath));
        ResultCode result = null;
        switch (headerType)
        {
            case 1:
            {
                this.plain = true;
                this.notifyCallback = true;
                return;
            }
            case 2:
            {
                // The type becomes 4 before any reply, so the realtype that sendCallback adds is
                // built from type 4.
                this.reader.fileType = 4;
                // Kept so a later password action (309) can verify the password and decrypt with
                // this same helper.
                this.reader.docHelper = docHelper;
                if (this.reader.listener == null) {
                    return;
                }
                Bundle detailsBundle = new Bundle();
                // Action 312 asks the host to fill detailsBundle; a missing encrypt_support key
                // counts as false.
                this.reader.listener.callbackAction(312, null, detailsBundle);
                if (!detailsBundle.getBoolean("encrypt_support", false))
                {
                    this.reader.reportError(ResultCode.ENCRYPTED, "ui unsupported to input pwd");
                    this.reader.sendCallback(ResultCode.ENCRYPTED);
                    return;
                }
                this.reader.sendCallback(ResultCode.NEED_PASSWORD);
                return;
            }
            case 3:
            {
                this.reader.reportError(ResultCode.OPEN_FAILED, "OFFICE_OTHER_" + PathUtil.describe(this.reader.bookPath));
                result = ResultCode.OPEN_FAILED;
                break;
            }
            case -1:
            {
                this.reader.reportError(ResultCode.OPEN_FAILED, "invalid file header:" + PathUtil.describe(this.reader.bookPath));
                result = ResultCode.OPEN_FAILED;
                break;
            }
            default:
            {
                return;
            }
        }
        // Only the type 3 and -1 cases reach this line, and both set result, so it is never null
        // here.
        this.reader.sendCallback(result);
    }
}
