package com.quaviza.slide;

import android.graphics.Bitmap;

import com.quaviza.model.slide.Slide;

/**
 * One page of a PageDocument: its slide and the bitmap last rendered of it, with the slide
 * revision that bitmap shows.
 */
public final class PageItem {
    public Slide slide = null;
    private Bitmap bitmap = null;
    /**
     * Starts with no bitmap, so isCurrent is false until the first setBitmap, whatever the
     * revision holds.
     */
    private int revision = -1;

    synchronized Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Bitmap and revision change together under the lock, so isCurrent never pairs one render's
     * bitmap with another's revision.
     */
    synchronized void setBitmap(Bitmap bitmap, int revision) {
        this.bitmap = bitmap;
        this.revision = revision;
    }

    /** Whether the bitmap has this size and shows the slide as it is now. */
    synchronized boolean isCurrent(int width, int height) {
        // Reads slide only once a bitmap exists, so slide must be set before the first setBitmap.
        return bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height
                && revision == slide.getRevision();
    }
}
