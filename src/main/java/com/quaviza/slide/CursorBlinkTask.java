package com.quaviza.slide;

// TODO skeleton
final class CursorBlinkTask implements Runnable {
    private final SlideEditView view;

    CursorBlinkTask(SlideEditView view) {
        this.view = view;
    }

    @Override
    public void run() {
    }
}
