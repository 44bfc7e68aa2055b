package com.quaviza.slide;

// TODO skeleton
final class FrameTask implements Runnable {
    private final SlideEditView view;

    FrameTask(SlideEditView view) {
        this.view = view;
    }

    @Override
    public void run() {
    }
}
