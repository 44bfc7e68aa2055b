package org.apache.poi.hslf.b;

/**
 * Stands in for an exception of the altered ppt engine, which cannot be had; the replacement
 * engine ({@code org.apache.poi.hslf.c.c}) hands the work to Apache POI and throws this for
 * a slideshow whose records are corrupt (POI's {@code CorruptPowerPointFileException}).
 */
public class a extends RuntimeException {
    public a(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
