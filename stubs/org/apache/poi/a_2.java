package org.apache.poi;

/**
 * Stands in for an exception of the altered ppt engine, which cannot be had; the replacement
 * engine ({@code org.apache.poi.hslf.c.c}) hands the work to Apache POI and throws this for
 * a file in a format older than this engine reads (POI's {@code OldFileFormatException}, e.g. PowerPoint 95).
 */
public class a_2 extends RuntimeException {
    public a_2(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
