package org.apache.poi.hslf.b;

/**
 * Stands in for an exception of the altered ppt engine, which cannot be had; the replacement
 * engine ({@code org.apache.poi.hslf.c.c}) hands the work to Apache POI and throws this for
 * a presentation whose slides or page size cannot be built.
 */
public class d extends RuntimeException {
    public d(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
