package com.quaviza.slide;

/**
 * Runs when the page image is back after a tap ended editing: if that tap landed in another
 * text box, editing goes on there with the caret at the tap.
 */
final class SelectionTask implements Runnable {
    private final SlideEditView view;

    SelectionTask(SlideEditView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Stops without a listener, outside idle mode, or when the tap hit no text box.
        if (view.editorListener == null || !view.isIdleMode() || view.textBoxPath.isEmpty()) return;
        // Editing resumes only if both the view and the slide allow it.
        if (view.isEditable() && view.hasEditableSlide()) view.startCursorMode();
    }
}
