package com.quaviza.drawing;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.quaviza.arrow.ArrowHead;
import com.quaviza.canvas.PageCanvas;

/**
 * The outline of a shape: its path (or, without one, the bounds) in one colour and width, in the
 * node's own units. A line or connector also draws its ends with ArrowHead; each angle points
 * from the end back along the line.
 */
public class Stroke {
    public int color = Color.BLACK;
    public float width = 1.0f;
    public Path path = null;
    public ArrowHead head = null;
    public ArrowHead tail = null;
    public final Point headPoint = new Point();
    public final Point tailPoint = new Point();
    public double headAngle = 0;
    public double tailAngle = 0;

    public void drawRect(PageCanvas canvas, RectF bounds) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Round joins keep sharp corners of thick outlines from spiking.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        if (path != null) {
            canvas.drawPath(path, paint);
        } else {
            canvas.drawRect(bounds, paint);
        }
        // The arrow ends get the same paint, so they share the outline's colour and width.
        if (head != null) head.draw(canvas, headPoint, headAngle, paint);
        if (tail != null) tail.draw(canvas, tailPoint, tailAngle, paint);
    }
}
