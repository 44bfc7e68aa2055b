package com.LorriLor;

// TODO skeleton
final class BitmapRenderTask implements Runnable {
    BitmapRenderTask(BitmapCreator creator, int page, int width, int height) {
    }

    @Override
    public void run() {
    }
}
