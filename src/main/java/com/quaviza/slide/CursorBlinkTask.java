package com.quaviza.slide;

/**
 * Runs once the caret is placed in a text box: the page image is drawn again without the text
 * being edited (the view draws that text live) and the caret starts blinking.
 */
final class CursorBlinkTask implements Runnable {
    private final SlideEditView view;

    CursorBlinkTask(SlideEditView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (view.getCurrentSlide() != null) view.redrawPage(view.currentIndex);
        view.invalidate();
    }
}
