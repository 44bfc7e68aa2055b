package com.LorriLor;

import android.graphics.Bitmap;

/**
 * Renders single pages into bitmaps of a size the host asks for (action 331) and hands each to
 * the reader, which sends it with callback 302. After release() no bitmap is handed on.
 */
final class BitmapCreator {
    private final PPTCodec codec;
    private final LorriLor reader;
    /**
     * This is volatile because release() may run on a thread other than the render thread.
     */
    private volatile boolean released = false;

    BitmapCreator(PPTCodec codec, LorriLor reader) {
        this.codec = codec;
        this.reader = reader;
    }

    void render(int page, int width, int height) {
        // Checked first to skip the work, and checked again after rendering because release can
        // happen meanwhile. A null page sends nothing.
        if (released) return;
        Bitmap bitmap = codec.renderPage(page, width, height);
        if (bitmap != null && !released) reader.notifyBitmap(bitmap);
    }

    void release() {
        released = true;
    }
}
