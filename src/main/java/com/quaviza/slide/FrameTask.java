package com.quaviza.slide;

/**
 * One frame of the view: while the caret shows, it makes the caret blink; after a search
 * highlight changed, the draw renders the current page again (its slide has changed).
 */
final class FrameTask implements Runnable {
    private final SlideEditView view;

    FrameTask(SlideEditView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Only requests a redraw; what it shows depends on the view's state at that time.
        view.invalidate();
    }
}
