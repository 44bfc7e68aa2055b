package com.quaviza.drawing;

/**
 * Fractions of a picture's bounds to leave empty on each side.
 */
public final class Insets {
    /**
     * All sides are zero by default, so the whole bounds are used.
     */
    public float left = 0;
    public float top = 0;
    public float right = 0;
    public float bottom = 0;
}
