package com.quaviza.slide;

/**
 * What SlideEditView is doing with text: nothing, showing a caret for typing, or showing a
 * selection with handles.
 */
final class EditMode {
    /**
     * Plain int constants; the three values must stay distinct.
     */
    static final int IDLE_MODE = 0;
    static final int CURSOR_MODE = 1;
    static final int SELECTION_MODE = 2;
}
