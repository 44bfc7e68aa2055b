package com.quaviza.drawing;

/**
 * How a picture's colours are altered when it is drawn; PLAIN leaves them as they are.
 */
public final class FilterMode {
    /**
     * PLAIN is 0, so a mode left unset leaves the colours as they are.
     */
    public static final int PLAIN = 0;
    public static final int UNTINTED = 1;
    public static final int DIMMED = 2;
    public static final int SHADED = 3;
    public static final int FADED = 4;
    public static final int WHITED_OUT = 5;

    private FilterMode() {
    }
}
