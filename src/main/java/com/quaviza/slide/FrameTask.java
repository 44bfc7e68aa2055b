package com.quaviza.slide;

/**
 * One frame of the view: while the caret shows it redraws so the caret blinks; otherwise the
 * current page's image is drawn again so a changed search highlight shows.
 */
final class FrameTask implements Runnable {
    private final SlideEditView view;

    FrameTask(SlideEditView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (!view.isCursorMode() && view.getCurrentSlide() != null) view.redrawPage(view.currentIndex);
        view.invalidate();
    }
}
