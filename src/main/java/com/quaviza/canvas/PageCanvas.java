package com.quaviza.canvas;

import android.graphics.Canvas;

import com.quaviza.drawing.Node;
import com.quaviza.drawing.ShaderSettings;

/**
 * Canvas for one page. scaleX and scaleY are the pixels per page unit; pictures are decoded at
 * that density. state, when set, carries the tiling of the page being drawn.
 */
public final class PageCanvas extends Canvas {
    public final Node page;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    /**
     * Null until a tiled drawing sets it.
     */
    public State state = null;

    public PageCanvas(Node page) {
        this.page = page;
    }

    public static final class State {
        /**
         * Each State gets its own ShaderSettings, so no two states share them.
         */
        public ShaderSettings shaderSettings = new ShaderSettings();
    }
}
