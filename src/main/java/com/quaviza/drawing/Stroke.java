package com.quaviza.drawing;

import android.graphics.RectF;

import com.quaviza.canvas.PageCanvas;

// TODO skeleton
public class Stroke {
    public void drawRect(PageCanvas canvas, RectF bounds) {
    }
}
