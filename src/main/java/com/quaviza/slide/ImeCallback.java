package com.quaviza.slide;

/**
 * Told by ImeHelper when the soft keyboard shows or hides: when it shows, the text box being
 * edited is scrolled up out from under it.
 */
public final class ImeCallback {
    private final SlideEditView view;

    ImeCallback(SlideEditView view) {
        this.view = view;
    }

    public void onKeyboardChanged(boolean shown, int visibleHeight) {
        if (!shown || !view.isCursorMode()) return;
        // Example: box bottom 900, scrollY 100, visible height 600 gives 200 hidden, so the view
        // scrolls up by 200.
        float hidden = view.textBoxBounds.bottom - view.getScrollY() - visibleHeight;
        if (hidden > 0) view.scrollByDelta(0, hidden, false);
    }
}
