package org.apache.poi.b.a.a;

/**
 * Stands in for the page size type of the altered ppt engine, which cannot be had: the slide size
 * that Apache POI reports, in slide units (points).
 */
public final class b {
    public int a;
    public int b;

    public b(int width, int height) {
        a = width;
        b = height;
    }
}
