package com.quaviza.slide;

import android.view.GestureDetector;

// TODO skeleton
final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    private final SlideEditView view;

    GestureListener(SlideEditView view) {
        this.view = view;
    }
}
