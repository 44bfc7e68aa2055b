package org.apache.poi.hslf.b;

/**
 * Stands in for an exception of the altered ppt engine, which cannot be had; the replacement
 * engine ({@code org.apache.poi.hslf.c.c}) hands the work to Apache POI and throws this for
 * an OLE2 file that holds no readable presentation, or any other failure while POI parses it.
 */
public class b extends RuntimeException {
    public b(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
