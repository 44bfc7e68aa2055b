package com.quaviza.imaging;

import android.content.Context;
import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Reads a picture Android cannot decode (TIFF, for one) with the JDK's ImageIO and returns it as
 * an Android Bitmap, or null when ImageIO cannot read it either.
 */
public final class BitmapFallbackLoader {
    private BitmapFallbackLoader() {
    }

    public static Bitmap load(Context context, String path) {
        try {
            // ImageIO.read returns null, rather than throwing, when no reader knows the format.
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) return null;
            int width = image.getWidth();
            int height = image.getHeight();
            // The pixels come out as ARGB ints, the same layout the ARGB_8888 Bitmap takes.
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }
}
