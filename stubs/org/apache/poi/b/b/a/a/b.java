package org.apache.poi.b.b.a.a;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;

import com.LorriLor.PPTPage;
import com.LorriLor.PageLoadListener;
import com.quaviza.canvas.PageCanvas;

/**
 * Stands in for the graphics type of the altered ppt engine, which cannot be had: it puts the
 * slide picture that Apache POI drew onto the page canvas. The page and the listener are taken as
 * the engine took them; the slide is drawn in one go, so neither is told of partial progress.
 */
public final class b {
    private final PageCanvas canvas;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public b(PageCanvas canvas, PPTPage page, PageLoadListener listener) {
        this.canvas = canvas;
    }

    /**
     * The canvas already maps slide units to pixels, so the picture fills the slide's own
     * rectangle and is not scaled a second time.
     */
    public void drawPicture(Bitmap picture, float width, float height) {
        canvas.drawBitmap(picture, null, new RectF(0, 0, width, height), paint);
    }
}
