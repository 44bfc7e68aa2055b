package org.apache.poi.hslf.model;

import android.graphics.Bitmap;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.apache.poi.hslf.usermodel.HSLFSlide;

/**
 * Stands in for the slide type of the altered ppt engine, which cannot be had: Apache POI draws
 * the slide into a java.awt image at the scale set last, and the pixels go to the page canvas as
 * an Android bitmap.
 */
public final class s {
    private final HSLFSlide slide;
    private final Dimension size;
    private float scaleX = 1;
    private float scaleY = 1;

    public s(HSLFSlide slide, Dimension size) {
        this.slide = slide;
        this.size = size;
    }

    public void a(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void a(org.apache.poi.b.b.a.a.b graphics) {
        int width = Math.max(1, Math.round(size.width * scaleX));
        int height = Math.max(1, Math.round(size.height * scaleY));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.scale(scaleX, scaleY);
        slide.draw(g);
        g.dispose();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        Bitmap picture = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        graphics.drawPicture(picture, size.width, size.height);
        picture.recycle();
    }
}
