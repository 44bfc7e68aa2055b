package com.quaviza.drawing;

import android.graphics.RectF;

import com.quaviza.canvas.PageCanvas;

/**
 * Draws a node's fill and outline together in place of LayeredContent's plain order.
 */
public interface Compositor {
    /**
     * Both are drawn in one call, so the implementation chooses their order and blending.
     */
    void draw(PageCanvas canvas, RenderElement background, Stroke overlay, RectF bounds);
}
