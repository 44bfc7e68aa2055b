package com.quaviza.office;

import java.io.File;

// TODO skeleton
public final class EncryptedDocument {
    public int checkHeader(File file) {
        return -1;
    }

    public boolean verifyPassword(String password) {
        return false;
    }

    public String decryptTo(String dir) {
        return "";
    }

    public void close() {
    }
}
