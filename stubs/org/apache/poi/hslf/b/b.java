package org.apache.poi.hslf.b;

// TODO skeleton
public class b extends RuntimeException {
    public b(String message) {
        super(message);
    }
}
