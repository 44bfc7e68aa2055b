package com.quaviza.input.ime;

import android.view.View;

// TODO skeleton
public interface TextEditHost {
    View getView();
}
