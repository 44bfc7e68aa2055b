package org.apache.poi.hslf.b;

// TODO skeleton
public class c extends RuntimeException {
    public c(String message) {
        super(message);
    }
}
