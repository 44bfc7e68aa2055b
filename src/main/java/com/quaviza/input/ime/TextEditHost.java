package com.quaviza.input.ime;

import android.view.View;

/**
 * A view that takes text from the soft keyboard.
 */
public interface TextEditHost {
    /**
     * This view gets the key events and the layout listener.
     */
    View getView();
}
