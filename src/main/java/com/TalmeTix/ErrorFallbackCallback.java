package com.TalmeTix;

import com.quaviza.result.ErrorListener;

/**
 * When LorriLor fails, it is torn down, the type is set to 4, and the header is checked again.
 * The null callback means a plain file is not reopened.
 */
final class ErrorFallbackCallback implements ErrorListener
{
    private TalmeTix reader;

    ErrorFallbackCallback(TalmeTix reader)
    {
        this.reader = reader;
    }

    @Override
    public final void onError(int errorCode)
    {
        // Does nothing after toFinish or when no inner reader is active.
        if ((reader.activity == null) || (reader.innerReader == null)) {
            return;
        }
        reader.fileType = 4;
        reader.innerReader.toFinish();
        reader.innerReader = null;
        reader.checkFileHeader(null, reader.bookPath);
    }
}
