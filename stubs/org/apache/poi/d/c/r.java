package org.apache.poi.d.c;

// TODO skeleton
public class r extends RuntimeException {
    public r(String message) {
        super(message);
    }
}
