package com.quaviza.imaging;

import android.content.Context;
import android.graphics.Bitmap;

// TODO skeleton
public final class BitmapFallbackLoader {
    public static Bitmap load(Context context, String path) {
        return null;
    }
}
