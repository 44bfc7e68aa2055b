package org.apache.poi.hslf.b;

// TODO skeleton
public class d extends RuntimeException {
    public d(String message) {
        super(message);
    }
}
