package com.quaviza.render.engine;

import android.graphics.RectF;
import android.graphics.Shader;

import com.quaviza.canvas.PageCanvas;
import com.quaviza.drawing.PageNode;
import com.quaviza.drawing.RenderElement;
import com.quaviza.drawing.Stroke;

/**
 * Draws a slide page for PageContent from its RenderConfig: the background fill, then the shape
 * nodes in order, clipped to the page. The nodes are built before the first draw, so init, begin
 * and end have nothing to prepare.
 */
public final class PageRenderer {
    public Shader.TileMode tileX = Shader.TileMode.REPEAT;
    public Shader.TileMode tileY = Shader.TileMode.REPEAT;
    private RenderConfig config = null;
    private RectF bounds = null;

    public void setConfig(RenderConfig config) {
        this.config = config;
    }

    public RenderElement background() {
        return config == null ? null : config.background;
    }

    /** A slide page has no outline of its own. */
    public Stroke overlay() {
        return null;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    public void init() {
    }

    public void begin() {
    }

    public void end() {
    }

    public void draw(PageCanvas canvas) {
        // Nothing is drawn until setConfig has been called.
        if (config == null) return;
        // save and restore bracket the clip so it does not outlast this page; without bounds
        // nothing is clipped.
        canvas.save();
        if (bounds != null) canvas.clipRect(bounds);
        // Drawn in list order, so later nodes paint over earlier ones.
        for (PageNode node : config.nodes) {
            node.draw(canvas);
        }
        canvas.restore();
    }
}
