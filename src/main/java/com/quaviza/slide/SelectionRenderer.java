package com.quaviza.slide;

// TODO skeleton
final class SelectionRenderer implements Runnable {
    private final SlideEditView view;

    SelectionRenderer(SlideEditView view) {
        this.view = view;
    }

    @Override
    public void run() {
    }
}
