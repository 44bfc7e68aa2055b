package com.quaviza.util;

import java.io.File;

/**
 * Describes a document path for error messages: the file name with its size, or "missing".
 */
public final class PathUtil {
    private PathUtil() {
    }

    public static String describe(String path) {
        if (path == null) return "null";
        File file = new File(path);
        // A file b.ppt of 2048 bytes gives "b.ppt(2048)"; an absent one gives "b.ppt(missing)".
        return file.getName() + (file.exists() ? "(" + file.length() + ")" : "(missing)");
    }
}
