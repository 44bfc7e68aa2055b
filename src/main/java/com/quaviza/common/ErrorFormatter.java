package com.quaviza.common;

/**
 * Short one-line description of a failure for the error messages sent with action 210.
 */
public final class ErrorFormatter {
    private ErrorFormatter() {
    }

    public static String format(Throwable error) {
        String message = error.getMessage();
        String name = error.getClass().getSimpleName();
        return message == null ? name : name + ":" + message;
    }
}
