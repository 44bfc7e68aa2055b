/*
 * Holds one page number and size so the request can run on its own thread; run hands them to
 * BitmapCreator.render, which does nothing after release.
 */
package com.LorriLor;

/**
 * One page-to-bitmap request (action 331), run on its own thread.
 */
final class BitmapRenderTask implements Runnable {
    private final BitmapCreator creator;
    private final int page;
    private final int width;
    private final int height;

    BitmapRenderTask(BitmapCreator creator, int page, int width, int height) {
        this.creator = creator;
        this.page = page;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        creator.render(page, width, height);
    }
}
