package com.quaviza.input.ime;

import com.quaviza.slide.ImeCallback;

// TODO skeleton
public final class ImeHelper {
    public ImeHelper(TextEditHost host, int viewHeight) {
    }

    public void setCallback(ImeCallback callback) {
    }

    public void start() {
    }
}
