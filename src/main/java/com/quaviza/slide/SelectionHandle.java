package com.quaviza.slide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;

/**
 * One end of a text selection, hanging under the selected line at {@code position}: the host's
 * bitmap placed by its gravity, or without one a plain solid shape. It also says whether a touch
 * (in view content coordinates) grabs it.
 */
final class SelectionHandle {
    // Size of the plain shape drawn when the host gives no bitmap.
    private static final float SIZE = 40.0f;
    final PointF position = new PointF();
    /**
     * The handle hangs from here, not from position.y; the bar in draw spans position.y - 5 down
     * to it.
     */
    float lineBottom = 0;
    private Bitmap bitmap = null;
    private int gravity = Gravity.CENTER_HORIZONTAL;
    private final RectF bounds = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    SelectionHandle() {
        paint.setColor(0xFF33B5E5);
    }

    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    void setGravity(int gravity) {
        this.gravity = gravity;
    }

    void setPosition(float x, float y) {
        position.set(x, y);
    }

    private RectF getBounds() {
        float width = bitmap == null ? SIZE : bitmap.getWidth();
        float height = bitmap == null ? SIZE : bitmap.getHeight();
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        // LEFT starts the handle at x, RIGHT ends it at x, anything else centres it: width 40 at x
        // 100 gives left 100, 60 or 80.
        float left = horizontal == Gravity.LEFT ? position.x
                : horizontal == Gravity.RIGHT ? position.x - width : position.x - width / 2;
        // One rect is reused, so what getBounds returns holds only until the next call.
        bounds.set(left, lineBottom, left + width, lineBottom + height);
        return bounds;
    }

    void draw(Canvas canvas) {
        RectF rect = getBounds();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, rect.left, rect.top, null);
            return;
        }
        // A bar along the line and a round knob under it.
        canvas.drawRect(position.x - 2, position.y - 5, position.x + 2, lineBottom, paint);
        canvas.drawCircle(rect.centerX(), rect.centerY(), SIZE / 2, paint);
    }

    boolean contains(float x, float y) {
        return getBounds().contains(x, y);
    }

    /** Whether y lies on the handle's line or on the handle under it. */
    boolean containsY(float y) {
        // Counts the 5 above position.y that the bar in draw also covers.
        return y >= position.y - 5 && y <= getBounds().bottom;
    }

    /** A dragging finger sits on the handle under the line; this moves the point up onto the line. */
    static float getTouchOffsetY() {
        // -SIZE / 2 - 5 = -25, taken from SIZE even when a bitmap of another height is set.
        return -SIZE / 2 - 5;
    }
}
