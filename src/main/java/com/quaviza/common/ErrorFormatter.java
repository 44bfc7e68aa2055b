package com.quaviza.common;

/**
 * Short one-line description of a failure for the error messages sent with action 210. A wrapped
 * failure is described by its cause, which names what went wrong (the ppt engine's exceptions
 * wrap Apache POI's).
 */
public final class ErrorFormatter {
    private ErrorFormatter() {
    }

    public static String format(Throwable error) {
        // Only one level is unwrapped. For example, a wrapper around IOException("bad header")
        // gives "IOException:bad header".
        Throwable cause = error.getCause() != null ? error.getCause() : error;
        String message = cause.getMessage();
        String name = cause.getClass().getSimpleName();
        return message == null ? name : name + ":" + message;
    }
}
