package com.quaviza.slide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

// TODO skeleton
final class SelectionHandle {
    final PointF position = new PointF();
    float lineBottom = 0;

    void setBitmap(Bitmap bitmap) {
    }

    void setGravity(int gravity) {
    }

    void setPosition(float x, float y) {
        position.set(x, y);
    }

    void draw(Canvas canvas) {
    }

    boolean contains(float x, float y) {
        return false;
    }

    boolean containsY(float y) {
        return false;
    }

    static float getTouchOffsetY() {
        return 0;
    }
}
