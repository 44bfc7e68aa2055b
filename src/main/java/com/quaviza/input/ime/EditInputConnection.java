package com.quaviza.input.ime;

import android.view.inputmethod.BaseInputConnection;

/**
 * The soft keyboard's connection to a text host, in fallback mode: committed text is sent to
 * the host's view as key events, which its key listener turns into edits.
 */
public final class EditInputConnection extends BaseInputConnection {
    public EditInputConnection(TextEditHost host) {
        // false means no full editable buffer, so BaseInputConnection sends committed text to the
        // view as key events.
        super(host.getView(), false);
    }
}
