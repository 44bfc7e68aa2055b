package com.quaviza.drawing;

import android.graphics.Path;
import android.graphics.RectF;

import com.quaviza.canvas.PageCanvas;

// TODO skeleton
public abstract class PageNode extends Node {
    public PageNode parent = null;
    public boolean hidden = false;
    public Transform transform = new Transform();
    public RectF frame = new RectF();

    public abstract RenderElement findElement(Node node);

    public abstract void draw(PageCanvas canvas);

    public void getOutline(Path path) {
    }

    public void moveTo(float x, float y) {
    }

    @Override
    public void accept(Object visitor) {
    }

    @Override
    public DrawItem build() {
        return null;
    }
}
