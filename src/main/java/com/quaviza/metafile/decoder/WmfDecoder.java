package com.quaviza.metafile.decoder;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.apache.poi.hemf.usermodel.HemfPicture;
import org.apache.poi.hwmf.usermodel.HwmfPicture;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

/**
 * Draws a WMF or EMF picture with Apache POI (HwmfPicture, HemfPicture) into a java.awt image of
 * the asked width and height (a side given as 0 keeps the picture's proportions; both 0 give its
 * own size in points) and returns it as an Android Bitmap, or null when the data cannot be read.
 * The assets are not needed: POI draws the picture's text with the java.awt fonts.
 */
public final class WmfDecoder {
    public static final int TYPE_WMF = 1;
    public static final int TYPE_EMF = 2;
    /**
     * The longer side of the bitmap is capped at this many pixels to bound memory.
     */
    private static final int MAX_SIDE = 4096;

    private final InputStream input;
    private final int type;
    private final int width;
    private final int height;

    public WmfDecoder(AssetManager assets, InputStream input, int type, int width, int height) {
        this.input = input;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public Bitmap decode() {
        try {
            // Exactly one of emf and wmf is built. Any type other than TYPE_EMF is read as WMF.
            HemfPicture emf = type == TYPE_EMF ? new HemfPicture(input) : null;
            HwmfPicture wmf = type == TYPE_EMF ? null : new HwmfPicture(input);
            Dimension2D size = emf != null ? emf.getSize() : wmf.getSize();
            // This is height over width. A side given as 0 is derived from it below.
            double ratio = size.getHeight() / size.getWidth();
            double w = width;
            double h = height;
            if (w <= 0 && h <= 0) {
                w = size.getWidth();
                h = size.getHeight();
            } else if (h <= 0) {
                // For example, a 200 by 100 point picture asked at width 800 and height 0 gets
                // height 400.
                h = w * ratio;
            } else if (w <= 0) {
                w = h / ratio;
            }
            // The scale only ever shrinks, never enlarges. For example, 8192 by 4096 becomes 4096
            // by 2048.
            double fit = Math.min(1, MAX_SIDE / Math.max(w, h));
            // The bitmap is kept at least one pixel on each side, since a zero-sized image cannot
            // be created.
            int bitmapWidth = Math.max(1, (int) Math.round(w * fit));
            int bitmapHeight = Math.max(1, (int) Math.round(h * fit));

            BufferedImage image = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Rectangle2D bounds = new Rectangle2D.Double(0, 0, bitmapWidth, bitmapHeight);
            if (emf != null) {
                emf.draw(graphics, bounds);
            } else {
                wmf.draw(graphics, bounds);
            }
            // The graphics are released before the pixels are read out.
            graphics.dispose();

            int[] pixels = image.getRGB(0, 0, bitmapWidth, bitmapHeight, null, 0, bitmapWidth);
            return Bitmap.createBitmap(pixels, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }
}
