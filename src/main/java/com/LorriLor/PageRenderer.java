/*
 * Contract for drawing a page into a canvas rectangle, with readiness, size, state and reset
 * hooks.
 */
package com.LorriLor;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface PageRenderer {
    boolean isReady();
    void draw(Canvas canvas, RectF rect);
    void setSize(int width, int height);
    void setState(int state);
    void reset();
}
