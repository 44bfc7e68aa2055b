package com.quaviza.input.ime;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.quaviza.slide.ImeCallback;

/**
 * Watches the window's visible height once started and tells its callback when the soft
 * keyboard shows (the height shrank by more than a quarter of the view) or hides again.
 */
public final class ImeHelper implements ViewTreeObserver.OnGlobalLayoutListener {
    private final TextEditHost host;
    private final int viewHeight;
    private ImeCallback callback = null;
    /**
     * -1 means not started. start() only records the height once.
     */
    private int fullHeight = -1;
    private boolean shown = false;

    public ImeHelper(TextEditHost host, int viewHeight) {
        this.host = host;
        this.viewHeight = viewHeight;
    }

    public void setCallback(ImeCallback callback) {
        this.callback = callback;
    }

    public void start() {
        if (fullHeight >= 0) return;
        fullHeight = visibleHeight();
        host.getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private int visibleHeight() {
        View view = host.getView();
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        return frame.height();
    }

    @Override
    public void onGlobalLayout() {
        int height = visibleHeight();
        // For example, with a view height of 1280 the limit is 320. A visible height that falls
        // from 2000 to 1500 counts as the keyboard showing.
        boolean keyboard = fullHeight - height > viewHeight / 4;
        // Only a change is reported, and layouts that keep the state are ignored.
        if (keyboard == shown) return;
        shown = keyboard;
        if (callback != null) callback.onKeyboardChanged(shown, height);
    }
}
