package org.apache.poi;

// TODO skeleton
public class a_2 extends RuntimeException {
    public a_2(String message) {
        super(message);
    }
}
