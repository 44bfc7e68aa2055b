package com.quaviza.slide;

import android.view.KeyEvent;
import android.view.View;

// TODO skeleton
final class KeyHandler implements View.OnKeyListener {
    private final SlideEditView view;

    KeyHandler(SlideEditView view) {
        this.view = view;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }
}
