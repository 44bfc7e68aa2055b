package com.quaviza.slide;

/**
 * Runs once the caret is placed in a text box: the draw it asks for renders the page without the
 * text being edited (the view draws that text live) and starts the caret blinking.
 */
final class CursorBlinkTask implements Runnable {
    private final SlideEditView view;

    CursorBlinkTask(SlideEditView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Only requests a redraw; what is drawn is decided by the view.
        view.invalidate();
    }
}
