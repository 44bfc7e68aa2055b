package com.quaviza.drawing;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quaviza.canvas.PageCanvas;

/**
 * A solid colour fill: the shape's path (in the node's own units) or, without one, the whole
 * bounds.
 */
public final class ColorElement extends RenderElement {
    public final int color;
    public Path path = null;

    public ColorElement(int color) {
        this.color = color;
    }

    @Override
    public void draw(PageCanvas page, RectF bounds) {
        // A new anti-aliased paint is made on each draw. A path is used when set, and otherwise
        // the whole bounds are filled.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        if (path != null) {
            page.drawPath(path, paint);
        } else {
            page.drawRect(bounds, paint);
        }
    }
}
