package com.quaviza.render.engine;

import android.graphics.RectF;
import android.graphics.Shader;

import com.quaviza.canvas.PageCanvas;
import com.quaviza.drawing.RenderElement;
import com.quaviza.drawing.Stroke;

// TODO skeleton
public final class PageRenderer {
    public Shader.TileMode tileX = Shader.TileMode.REPEAT;
    public Shader.TileMode tileY = Shader.TileMode.REPEAT;

    public void setConfig(RenderConfig config) {
    }

    public RenderElement background() {
        return null;
    }

    public Stroke overlay() {
        return null;
    }

    public void setBounds(RectF bounds) {
    }

    public void init() {
    }

    public void begin() {
    }

    public void end() {
    }

    public void draw(PageCanvas canvas) {
    }
}
