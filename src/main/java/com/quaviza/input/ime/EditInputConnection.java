package com.quaviza.input.ime;

import android.view.inputmethod.BaseInputConnection;

// TODO skeleton
public final class EditInputConnection extends BaseInputConnection {
    public EditInputConnection(TextEditHost host) {
        super(host.getView(), false);
    }
}
