package com.quaviza.slide;

// TODO skeleton
public final class ImeCallback {
    ImeCallback(SlideEditView view) {
    }
}
