package com.quaviza.model.slide;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;

import com.quaviza.drawing.PageNode;

// TODO skeleton
public final class Slide {
    public void setEditState(int state) {
    }

    public PageNode findEditableNode(int top, int bottom, float zoomScale, float pageOffset) {
        return null;
    }

    public void getCursorPath(Path path) {
    }

    public String getSelectedText() {
        return "";
    }

    public float scaleForWidth(int pageWidth) {
        return 1;
    }

    public float scaleForHeight(int pageHeight) {
        return 1;
    }

    public void highlight(String text, boolean clear) {
    }

    public boolean isEditing() {
        return false;
    }

    public void selectRange(Path path, int pageWidth, int pageHeight, float x1, float y1, float x2, float y2) {
    }

    public void findTextBox(Path path, int pageWidth, int pageHeight, float x, float y) {
    }

    public boolean isEditable() {
        return false;
    }

    public void clearSelection() {
    }

    public void setCursorPosition(float x, float y, int pageWidth, int pageHeight) {
    }

    public void getSelectionStart(PointF point, int pageWidth, int pageHeight) {
    }

    public void getSelectionEnd(PointF point, int pageWidth, int pageHeight) {
    }

    public float getSelectionStartBottom() {
        return 0;
    }

    public float getSelectionEndBottom() {
        return 0;
    }

    public void draw(Canvas canvas) {
    }

    /** Inserts text at the caret of the text being edited ("\n" starts a new line). */
    public void insertText(String text) {
    }

    /** Removes the character before the caret of the text being edited. */
    public void deleteBackward() {
    }
}
