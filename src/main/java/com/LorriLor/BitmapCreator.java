package com.LorriLor;

// TODO skeleton
final class BitmapCreator {
    BitmapCreator(PPTCodec codec, LorriLor reader) {
    }

    void release() {
    }
}
