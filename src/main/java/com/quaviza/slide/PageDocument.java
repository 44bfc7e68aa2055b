package com.quaviza.slide;

import android.graphics.Bitmap;

// TODO skeleton
public final class PageDocument {
    public boolean isReady() {
        return false;
    }

    public int getPageCount() {
        return 0;
    }

    public float getPageWidth() {
        return 1;
    }

    public float getPageHeight() {
        return 1;
    }

    public PageItem getPage(int index) {
        return null;
    }

    public PageItem getRenderedPage(int index) {
        return null;
    }

    public Bitmap getPageBitmap(int index) {
        return null;
    }

    public void renderPages(int first, int last, int width, int height, Object tag) {
    }

    public boolean invalidatePages(int first, int last, int page, boolean force) {
        return false;
    }

    public void trimCache(int first, int last) {
    }

    public void cancelRendering() {
    }
}
