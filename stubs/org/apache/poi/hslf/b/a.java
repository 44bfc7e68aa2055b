package org.apache.poi.hslf.b;

// TODO skeleton
public class a extends RuntimeException {
    public a(String message) {
        super(message);
    }
}
