package com.quaviza.engine;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

/**
 * What the engines need from the host: the activity, the library paths it handed in, and the
 * cancel flag a closing reader raises so that a running load stops.
 */
public final class DisplayConfig {
    private Activity activity = null;
    private String nativeLibPath = "";
    private String fileLibPath = "";
    /**
     * This is volatile because the flag is raised on one thread and read by a load running on
     * another.
     */
    private volatile boolean cancelled = false;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setNativeLibPath(String path) {
        nativeLibPath = path;
    }

    public void setFileLibPath(String path) {
        fileLibPath = path;
    }

    public String getFileLibPath() {
        return fileLibPath;
    }

    public Context getContext() {
        // Null until setActivity is called.
        return activity;
    }

    public AssetManager getAssets() {
        return activity == null ? null : activity.getAssets();
    }

    public float dpToPx(float dp) {
        // Without an activity the density is taken as 1, so the value comes back unchanged.
        if (activity == null) return dp;
        return dp * activity.getResources().getDisplayMetrics().density;
    }

    /** Raised by a closing reader; a running load checks it and stops. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Clears the cancel flag before a new file is opened. */
    public void reset() {
        // Without this, a file opened after a close would stop at once.
        cancelled = false;
    }
}
