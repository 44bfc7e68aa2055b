package com.quaviza.metafile.decoder;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.InputStream;

// TODO skeleton
public final class WmfDecoder {
    public static final int TYPE_WMF = 1;
    public static final int TYPE_EMF = 2;

    public WmfDecoder(AssetManager assets, InputStream input, int type, int width, int height) {
    }

    public Bitmap decode() {
        return null;
    }
}
