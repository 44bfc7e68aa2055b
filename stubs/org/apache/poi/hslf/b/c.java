package org.apache.poi.hslf.b;

/**
 * Stands in for an exception of the altered ppt engine, which cannot be had; the replacement
 * engine ({@code org.apache.poi.hslf.c.c}) hands the work to Apache POI and throws this for
 * a file that is not an OLE2 file at all.
 */
public class c extends RuntimeException {
    public c(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
