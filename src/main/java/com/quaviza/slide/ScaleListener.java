package com.quaviza.slide;

import android.view.ScaleGestureDetector;

// TODO skeleton
final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final SlideEditView view;

    ScaleListener(SlideEditView view) {
        this.view = view;
    }
}
