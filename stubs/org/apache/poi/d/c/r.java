package org.apache.poi.d.c;

/**
 * Stands in for an exception of the altered ppt engine, which cannot be had; the replacement
 * engine ({@code org.apache.poi.hslf.c.c}) hands the work to Apache POI and throws this for
 * an OLE2 container that cannot be read (a truncated or damaged file system).
 */
public class r extends RuntimeException {
    public r(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
