package com.quaviza.slide;

/**
 * Redraws the view so the selection and its handles follow a change.
 */
final class SelectionRenderer implements Runnable {
    private final SlideEditView view;

    SelectionRenderer(SlideEditView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Holds no state, so one instance can be posted again for each change.
        view.invalidate();
    }
}
