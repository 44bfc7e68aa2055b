package com.LorriLor;

/**
 * Fixed mode codes 1 to 3, listed in MODE_VALUES.
 */
public final class ReaderMode {
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    private static final int[] MODE_VALUES = new int[]{MODE_1, MODE_2, MODE_3};
}
