package com.quaviza.common;

import android.os.Bundle;

/**
 * Result of opening a document. Each code has a fixed number that the host receives with action
 * 19; SUCCESS is the only code that is not an error.
 */
public enum ResultCode {
    /**
     * The numbers are given explicitly, so reordering the constants does not change what the host
     * receives. For example, the host compares against 5 for NEED_PASSWORD.
     */
    SUCCESS(0),
    FAILED(1),
    OPEN_FAILED(2),
    FILE_NOT_FOUND(3),
    ENCRYPTED(4),
    NEED_PASSWORD(5),
    FORMAT_07(6),
    INTERNAL_ERROR(7),
    NO_READER(8),
    SLIDESHOW_ERROR(9),
    CONTAINER_ERROR(10),
    SLIDE_ERROR(11),
    DOCUMENT_ERROR(12),
    READ_ERROR(13),
    PARSE_ERROR(14),
    RENDER_ERROR(15),
    INTERRUPTED(16),
    OUT_OF_MEMORY(17);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isError() {
        return this != SUCCESS;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // The host reads the number under the key "errcode".
        bundle.putInt("errcode", code);
        return bundle;
    }
}
