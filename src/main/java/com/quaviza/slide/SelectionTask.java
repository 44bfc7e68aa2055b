package com.quaviza.slide;

// TODO skeleton
final class SelectionTask implements Runnable {
    private final SlideEditView view;

    SelectionTask(SlideEditView view) {
        this.view = view;
    }

    @Override
    public void run() {
    }
}
