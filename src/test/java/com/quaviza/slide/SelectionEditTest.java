/*
 * Drives the slide view through a ViewHost with selection and editing turned on, to check search
 * highlights, word selection and handle dragging, entering edit mode, typing and moving the caret.
 * open() shows the three-slide deck and draws it. count() then measures a colour in a band of the
 * screenshot, so a highlight, handle or caret is detected by pixel counts rather than exact
 * pixels. text() reads the first text box back from the slide model after editing. A host made
 * without options shows that a long press selects nothing.
 */
package com.quaviza.slide;

import static com.TalmeTix.Host.b;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.quaviza.drawing.TextNode;

import java.awt.Color;

import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.xslf.usermodel.XMLSlideShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: search, selection and text editing, with selection and editing allowed. */
@RunWith(RobolectricTestRunner.class)
public class SelectionEditTest {
    /**
     * Each test replaces this field with a new host; text() reads from whichever host is current.
     */
    private ViewHost host;

    private ViewHost open() throws Exception {
        // The options turn on both selection and editing; without them the long press test below
        // gets no selection.
        host = new ViewHost(b("selection", true, "edit", true)).show(Decks.threeSlides());
        host.drawn();
        return host;
    }

    /** Pixels of colour (to 0x10 a channel) in the columns from x0 to x1 of the rows 20 to 60. */
    private static int count(Bitmap shot, int color, int x0, int x1) {
        int n = 0;
        for (int y = 20; y < 60; y++)
            for (int x = x0; x < x1; x++) {
                int p = shot.getPixel(x, y);
                boolean near = true;
                // Each channel may differ by up to 16, and all three must match for a pixel to
                // count.
                for (int s = 0; s < 24; s += 8) near &= Math.abs((p >> s & 255) - (color >> s & 255)) <= 16;
                if (near) n++;
            }
        return n;
    }

    @Test
    public void searchHighlightsBothPlacesAndClears() throws Exception {
        // "alpha" appears twice in "alpha beta alpha", so both places must be highlighted: columns
        // 30..60 and 92..120, with "beta" between them at 66..86 left unmarked.
        open().reader.doAction(400, b("text", "alpha"), null);
        assertNotNull(host.last("411"));
        ViewHost.later(20);
        Bitmap shot = host.drawn();
        ViewHost.png(shot, "view-search");
        int amber = 0xFFE083;
        assertTrue(count(shot, amber, 30, 60) > 50);
        assertTrue(count(shot, amber, 92, 120) > 50);
        assertEquals(0, count(shot, amber, 66, 86));
        host.calls.clear();
        // An empty search text clears the highlights across the whole 480-pixel width.
        host.reader.doAction(400, b("text", ""), null);
        assertNotNull(host.last("411"));
        ViewHost.later(20);
        assertEquals(0, count(host.drawn(), amber, 0, 480));
    }

    @Test
    public void longPressSelectsAWordAndAHandleExtendsIt() throws Exception {
        // (45, 36) falls on the first "alpha" of the first box; the selection bundle reports the
        // word and bounds that enclose x = 45.
        open().longPress(45, 36);
        Bundle selected = (Bundle) host.last("410")[1];
        assertEquals("alpha", selected.getString("text"));
        assertTrue(selected.getFloat("left") < 45 && selected.getFloat("right") > 45);
        Bitmap shot = host.drawn();
        ViewHost.png(shot, "view-select");
        // The end handle is grabbed 20 pixels below the selection's bottom right and dragged 30
        // pixels right, which extends the selection into "beta".
        float x = selected.getFloat("right"), y = selected.getFloat("bottom") + 20;
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        host.touch(MotionEvent.ACTION_MOVE, x + 30, y);
        host.touch(MotionEvent.ACTION_UP, x + 30, y);
        selected = (Bundle) host.last("410")[1];
        assertTrue(selected.getString("text").startsWith("alpha beta"));
        Bitmap handle = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        handle.eraseColor(0xFF00FF00);
        // Restyles the selection with a translucent blue background and a 10 x 10 green end
        // handle; the handle is expected 6 pixels below the selection's bottom right corner.
        Bundle look = b("select_bg_color", 0x400000FF);
        look.putParcelable("end_handle", handle);
        host.reader.doAction(403, look, null);
        shot = host.drawn();
        ViewHost.png(shot, "view-extend");
        assertEquals(0xFF00FF00, shot.getPixel((int) selected.getFloat("right"), (int) selected.getFloat("bottom") + 6));
    }

    @Test
    public void editModePutsABlinkingCaretInTheFirstBox() throws Exception {
        // Entering edit mode succeeds and puts the caret at the left of the first box, between y
        // 20 and 60.
        assertFalse(open().ask(401, null).containsKey("enter_result"));
        assertTrue(host.view.isCursorMode());
        RectF caret = new RectF();
        host.view.toScreenPath(host.view.cursorPath).computeBounds(caret, true);
        assertTrue(caret.toString(), caret.left < 40 && caret.top > 20 && caret.bottom < 60);
        host.drawn();
        Bitmap on = host.drawn();
        ViewHost.png(on, "view-caret");
        // The caret blinks: it shows in the first shot and is gone from a shot drawn 900 ms later.
        ViewHost.later(900);
        assertTrue(count(on, 0x33B5E5, 20, 40) > 5);
        assertEquals(0, count(host.drawn(), 0x33B5E5, 20, 40));
        // A second host, resized to 480 x 300 before it draws, must still find an editable box.
        host = new ViewHost(b("selection", true, "edit", true)).show(Decks.threeSlides());
        host.reader.doAction(3, b("view_width", 480, "view_height", 300), null);
        host.drawn();
        assertFalse(host.ask(401, null).containsKey("enter_result"));
        assertTrue(host.view.isCursorMode());

        // A deck with only a rectangle has nothing editable, so entering edit mode returns false
        // and shows a toast.
        XMLSlideShow deck = new XMLSlideShow();
        Decks.shape(deck.createSlide(), ShapeType.RECT, 100, 100, 200, 100, Color.GRAY);
        host = new ViewHost(b("selection", true, "edit", true)).show(Decks.save(deck));
        host.drawn();
        assertFalse(host.ask(401, null).getBoolean("enter_result", true));
        assertEquals("当前屏幕内没有可编辑的内容", ShadowToast.getTextOfLatestToast());
    }

    /** The text of the first text box of the current slide. */
    private String text() {
        return ((TextNode) host.view.getCurrentSlide().findEditableNode(0, 100, 1, 0)).text.toString();
    }

    @Test
    public void typingEditsTheTextLiveAndThenInThePage() throws Exception {
        // attach() is needed before onCreateInputConnection can be used on the view.
        open().attach();
        host.ask(401, null);
        InputConnection input = host.view.onCreateInputConnection(new EditorInfo());
        // "Hi!" followed by one delete leaves "Hi", and the committed newline splits it from the
        // old text, giving "Hi\nalpha beta alpha".
        input.commitText("Hi!", 1);
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        input.commitText("\n", 1);
        ViewHost.later(0);
        Bitmap shot = host.drawn();
        ViewHost.png(shot, "view-typing");
        // The typed text shows in the view at once, but the page bitmap keeps the old text until
        // doAction(402) brings the edit into the page.
        assertTrue(ViewHost.ink(shot, 28, 42) > 5);
        assertEquals(0, ViewHost.ink(host.view.document.getPageBitmap(0), 28, 42));
        host.reader.doAction(402, null, null);
        ViewHost.png(host.drawn(), "view-typed");
        assertTrue(ViewHost.ink(host.view.document.getPageBitmap(0), 28, 42) > 5);
        assertEquals("Hi\nalpha beta alpha", text());
    }

    @Test
    public void tapInAnotherBoxMovesTheCaretAndBackEndsEditing() throws Exception {
        open().ask(401, null);
        host.drawn();
        // A tap in the second box of the first slide moves the caret there. Moving is awaited,
        // because the view may leave cursor mode briefly.
        host.tap(60, 210);
        Decks.await(() -> host.view.isCursorMode());
        assertTrue(host.view.isCursorMode());
        RectF caret = new RectF();
        host.view.toScreenPath(host.view.cursorPath).computeBounds(caret, true);
        assertTrue(caret.toString(), caret.top > 195 && caret.bottom < 225 && caret.left > 50);
        // The first back press is handled by ending editing, which leaves the view idle; a second
        // back press is not handled.
        assertTrue(host.ask(20000, null).getBoolean("handleBack"));
        assertTrue(host.view.isIdleMode());
        assertFalse(host.ask(20000, null).getBoolean("handleBack"));
    }

    @Test
    public void withoutPermissionALongPressSelectsNothing() throws Exception {
        // A host with no options allows no selection, so the long press sends no selection
        // callback and draws no text box outline.
        host = new ViewHost(null).show(Decks.threeSlides());
        host.drawn();
        host.longPress(45, 36);
        assertNull(host.last("410"));
        assertTrue(host.view.isIdleMode());
        assertTrue(host.view.textBoxPath.isEmpty());
    }
}
