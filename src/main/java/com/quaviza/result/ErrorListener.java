package com.quaviza.result;

/**
 * Told when an inner reader gives up on a file, with the reason code.
 */
public interface ErrorListener {
    /**
     * Only the code is passed; no message comes with it.
     */
    void onError(int errorCode);
}
