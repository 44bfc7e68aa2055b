package com.LorriLor;

/**
 * A page's render state: waiting to be rendered, queued in the PageLoader, or done (rendered, or
 * failed, so it is not queued again until it is reset), listed in STATES.
 */
public final class PageState {
    /**
     * The states start at 1, so a field left at 0 matches none of them.
     */
    public static final int UNLOADED = 1;
    public static final int QUEUED = 2;
    public static final int LOADED = 3;
    private static final int[] STATES = new int[]{UNLOADED, QUEUED, LOADED};
}
