/*
 * Checks the pptx reader as ViewHost embeds it: opening a deck, scrolling, flinging and tapping,
 * saving and restoring the position, colours, resize and zoom, answers to queries, release on
 * finish, and a corrupt file. Each test builds a ViewHost, may send options before show(), and
 * reads the results back from the callbacks it records. last() returns a recorded callback,
 * await() waits for one, ask() returns the answer to a query, and drawn() returns a screenshot.
 * Page numbers in the callbacks are one-based, while the progress sent in is zero-based.
 */
package com.quaviza.slide;

import static com.TalmeTix.Host.b;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6: the pptx reader in the host. */
@RunWith(RobolectricTestRunner.class)
public class SlideEditViewTest {
    @Test
    public void opensThreeSlidesAndShowsTheFirst() throws Exception {
        ViewHost host = new ViewHost(null).show(Decks.threeSlides());
        // A good open reports error code 0, type "pptx", three pages in total and current page 1.
        Bundle result = host.await("19");
        assertEquals(0, result.getInt("errcode"));
        assertEquals("pptx", result.getString("realtype"));
        assertEquals(0, host.last("19")[2]);
        assertEquals(3, ((Bundle) host.last("303")[2]).getInt("totalpage"));
        assertEquals(1, host.await("1").getInt("cur_page"));
        Bitmap shot = host.drawn();
        ViewHost.png(shot, "view-open");
        // The first slide's text shows as ink near the top of the screenshot.
        assertTrue(ViewHost.ink(shot, 20, 60) > 50);
    }

    @Test
    public void scrollsFlingsAndTaps() throws Exception {
        ViewHost host = new ViewHost(null);
        // This option is sent before show() so the layout uses it from the start.
        host.reader.doAction(58, b("extra_title_height", 100), null);
        host.show(Decks.threeSlides());
        host.drawn();
        host.tap(200, 300);
        assertEquals("200,300", host.last("tap")[1]);
        // A short drag reports a scroll begin and end and moves to page 2 without the callback
        // that arrives only at page 3.
        host.drag(240, 700, 400, 1000);
        assertNotNull(host.last("scrollBegin"));
        assertNotNull(host.last("scrollEnd"));
        // When the callback that carries touch_y is sent, it must report 0; when it is not sent,
        // the default -1 fails the check.
        assertEquals(0f, host.last("50") == null ? -1 : ((Bundle) host.last("50")[1]).getFloat("touch_y"), 0);
        host.drawn();
        assertEquals(2, host.await("1").getInt("cur_page"));
        assertNull(host.last("14"));
        // A quick drag is a fling. Sixty frames of 16 ms each (about a second) let it run, and it
        // ends on page 3, the last page, where the last-page callback arrives.
        host.drag(240, 700, 400, 5);
        for (int i = 0; i < 60; i++) {
            ViewHost.later(16);
            host.shot();
        }
        assertNotNull(host.last("scroll"));
        assertEquals(3, host.await("1").getInt("cur_page"));
        assertNotNull(host.last("14"));
    }

    @Test
    public void jumpsSavesAndRestoresThePosition() throws Exception {
        ViewHost host = new ViewHost(null).show(Decks.threeSlides());
        // Progress 1 is the second slide; the saved state holds a position past the top and a
        // scale of 1.
        host.reader.doAction(307, b("progress", 1), null);
        assertEquals(2, host.await("1").getInt("cur_page"));
        Bundle saved = host.ask(8, null);
        assertTrue(saved.getInt("Position") > 0);
        assertEquals(1f, saved.getFloat("Scale"), 0);
        ViewHost next = new ViewHost(null);
        // The saved bundle is handed to a new host before it shows the deck, so it opens at the
        // same scroll offset and page.
        next.reader.doAction(7, saved, null);
        next.show(Decks.threeSlides()).drawn();
        assertEquals(host.view.getScrollY(), next.view.getScrollY());
        assertEquals(2, next.await("1").getInt("cur_page"));
    }

    @Test
    public void resizesColoursAndZooms() throws Exception {
        ViewHost host = new ViewHost(null);
        // Red is the page background and blue the area around pages; with a 50-pixel title area,
        // (10, 20) falls in the blue title space and y = 415 inside the red page.
        host.reader.doAction(15, b("page_bgColor", 0xFFFF0000, "extral_bgColor", 0xFF0000FF), null);
        host.reader.doAction(58, b("extra_title_height", 50), null);
        Bitmap shot = host.show(Decks.threeSlides()).drawn();
        ViewHost.png(shot, "view-colours");
        assertEquals(0xFF0000FF, shot.getPixel(10, 20));
        assertEquals(0xFFFF0000, shot.getPixel(10, 50 + 365));
        host.reader.doAction(307, b("progress", 1), null);
        int page = host.view.getCurrentPage();
        // A resize keeps the current page, and a pinch zoom past 1.5 makes the page bitmap 400 *
        // scale wide, never above maxScale.
        host.reader.doAction(3, b("view_width", 400, "view_height", 800), null);
        assertEquals(page, host.view.getCurrentPage());
        host.pinch(200, 400);
        float scale = host.view.zoomScale;
        assertTrue(scale > 1.5f && scale <= host.view.maxScale);
        host.drawn();
        assertEquals(Math.round(400 * scale), host.view.document.getPageBitmap(1).getWidth());
    }

    @Test
    public void answersLikeTheOtherReader() throws Exception {
        ViewHost host = new ViewHost(b("selection", true, "edit", false));
        // The same bundle object must reach the editor callback unchanged, which assertSame
        // checks.
        Bundle enc = b("enc", true);
        host.reader.doAction(316, enc, null);
        host.show(Decks.threeSlides());
        assertTrue(host.ask(1, null).getBoolean("scale"));
        assertTrue(host.ask(312, null).getBoolean("encryptEnabled"));
        assertEquals("10.0.5.004", host.ask(10000, null).getString("version"));
        assertEquals("EditorCallback", host.ask(10001, null).getString("name"));
        EditorCallback editor = host.view.editorListener;
        assertTrue(editor.selectionEnabled);
        assertFalse(editor.textEditEnabled);
        assertSame(enc, editor.encryptParams);
        // Jumping to progress 2 moves the view off the top of the document.
        assertTrue(host.reader.isDocumentTop());
        host.reader.doAction(307, b("progress", 2), null);
        assertFalse(host.reader.isDocumentTop());
    }

    @Test
    public void finishReleasesViewAndDocument() throws Exception {
        ViewHost host = new ViewHost(null).show(Decks.threeSlides());
        host.drawn();
        SlideEditView view = host.view;
        // Finishing removes the view from the root, drops the editor listener and closes the
        // document.
        host.reader.toFinish();
        assertEquals(0, host.root.getChildCount());
        assertNull(view.editorListener);
        assertFalse(view.document.isReady());
        ViewHost released = new ViewHost(null).show(Decks.threeSlides());
        released.attach();
        // After release, computeScroll must still run without failing, and the view can then be
        // detached.
        released.view.release();
        released.view.computeScroll();
        released.root.removeView(released.view);
        assertFalse(released.view.isAttachedToWindow());
    }

    @Test
    public void aBrokenPresentationFails() throws Exception {
        ViewHost host = new ViewHost(null);
        File file = new File(host.dir, "broken.pptx");
        // The zip holds only a cut-off presentation.xml, so it cannot be parsed. Both the open
        // result and a second callback report error code 2 with type pptx, and no page count is
        // ever sent.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("ppt/presentation.xml"));
            zip.write("<p:presentation".getBytes());
        }
        Bundle result = host.show(file).await("19");
        assertEquals(2, result.getInt("errcode"));
        assertEquals("pptx", result.getString("realtype"));
        assertEquals(2, host.await("210").getInt("errcode"));
        assertNull(host.last("303"));
    }
}
