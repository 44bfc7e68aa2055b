package com.quaviza.slide;

// TODO skeleton
final class EditMode {
    static final int IDLE_MODE = 0;
    static final int CURSOR_MODE = 1;
    static final int SELECTION_MODE = 2;
}
