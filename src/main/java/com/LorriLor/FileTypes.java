package com.LorriLor;

// TODO skeleton
public final class FileTypes {
    public static int detect(String path, String libsDir) {
        return 0;
    }

    public static String getTypeName(int type) {
        return "";
    }
}
