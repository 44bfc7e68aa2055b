package com.quaviza.view.base;

import android.graphics.Bitmap;

import com.LorriLor.PPTPage;
import com.LorriLor.PageLoadListener;
import com.quaviza.common.ResultCode;

/**
 * A document that opens a file and renders its pages, as the readers use it.
 */
public interface DocumentCallback {
    int getPageCount();

    Bitmap renderPage(int index, int width, int height);

    ResultCode open(String filePath);

    boolean renderTo(PPTPage page, PageLoadListener listener);

    int getWidth();

    int getHeight();

    boolean validate(String password);

    void close();

    void flush();

    boolean isClosed();

    void reload();
}
