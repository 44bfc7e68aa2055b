package org.apache.poi.hslf.model;

// TODO skeleton
public final class s {
    public void a(float scaleX, float scaleY) {
    }

    public void a(org.apache.poi.b.b.a.a.b graphics) {
    }
}
