package com.quaviza.slide;

import android.view.KeyEvent;
import android.view.View;

import com.quaviza.model.slide.Slide;

/**
 * Keys while the caret shows: typed characters and ACTION_MULTIPLE text are inserted at the
 * caret, DEL removes the character before it and ENTER starts a new line.
 */
final class KeyHandler implements View.OnKeyListener {
    private final SlideEditView view;

    KeyHandler(SlideEditView view) {
        this.view = view;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Slide slide = view.getCurrentSlide();
        // Outside cursor mode the key is not consumed and goes on to other handlers.
        if (!view.isCursorMode() || slide == null) return false;
        int action = event.getAction();
        // ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a whole string in getCharacters.
        if (action == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            slide.insertText(event.getCharacters());
        } else if (action != KeyEvent.ACTION_DOWN) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            slide.deleteBackward();
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            slide.insertText("\n");
        } else if (event.getUnicodeChar() != 0) {
            slide.insertText(String.valueOf((char) event.getUnicodeChar()));
        } else {
            return false;
        }
        // The caret path is rebuilt from the slide after each edit, so it follows the changed
        // text.
        view.cursorPath.reset();
        slide.getCursorPath(view.cursorPath);
        view.invalidate();
        return true;
    }
}
