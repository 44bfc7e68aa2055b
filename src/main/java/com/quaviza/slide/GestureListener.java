package com.quaviza.slide;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Taps and long presses on SlideEditView: a tap places the caret or picks a text box, a long
 * press selects the word under the finger.
 */
final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    private final SlideEditView view;

    GestureListener(SlideEditView view) {
        this.view = view;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Stored in view coordinates, without the scroll.
        view.cursorPoint.set(e.getX(), e.getY());
        view.handleTouchDown(e.getX(), e.getY());
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        EditorCallback reader = view.editorListener;
        // A long press does nothing unless action 31 allowed selecting or editing.
        if (reader == null || !reader.selectionEnabled && !reader.textEditEnabled) return;
        float x = e.getX();
        float y = e.getY();
        // The page and text box under the finger are found first, unless the caret is already in one.
        if (!view.isCursorMode() && !view.isPointInTextBox(x + view.getScrollX(), y + view.getScrollY())) {
            view.moveCursor(x + view.getScrollX(), y + view.getScrollY());
        }
        view.cursorPoint.set(x, y);
        view.moveSelectionHandle(x, y, true);
    }
}
