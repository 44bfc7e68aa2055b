/*
 * Checks PageDocument against the decks from Decks: how it draws backgrounds, text, shapes,
 * picture effects and metafiles, and how it keeps, trims, invalidates and cancels page bitmaps.
 * open() attaches a listener that records each rendered page position in the rendered list.
 * render() asks for page 0 at 960 x 720, polls until the bitmap exists and writes it as a PNG.
 * at() then samples colours by slide point, turning points into pixels at 4/3. A direct
 * ImageElement drawing check and a check on an unreadable file complete the class.
 */
package com.quaviza.slide;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.quaviza.canvas.PageCanvas;
import com.quaviza.drawing.ImageElement;
import com.quaviza.drawing.Insets;

import com.quaviza.engine.DisplayConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageDocumentTest {
    /**
     * Filled by the listener in callback order; the cache test compares it with the expected page
     * order and clears it between phases.
     */
    private final List<Integer> rendered = new ArrayList<>();

    private PageDocument open(File file) throws Exception {
        PageDocument document = new PageDocument(new DisplayConfig());
        document.setListener(new TextInputListener() {
            public void onPageRendered(int position, Object tag) { rendered.add(position); }
            public void setSearchText(String text) { }
            public void clearSelection() { }
        });
        document.open(file.getPath());
        return document;
    }

    /** Renders page 0 at 960 x 720 (4/3 pixels a point), waits for it and saves it as a PNG. */
    private Bitmap render(PageDocument document, String name) throws Exception {
        // The render runs off the calling thread, so the bitmap is polled every 20 ms for up to 20
        // seconds. If it never appears, bitmap.compress below fails with a NullPointerException.
        document.renderPages(0, 0, 960, 720, null);
        long deadline = System.currentTimeMillis() + 20000;
        while (document.getPageBitmap(0) == null && System.currentTimeMillis() < deadline) Thread.sleep(20);
        Bitmap bitmap = document.getPageBitmap(0);
        // The image is also written under /tmp so a failing render can be inspected; this needs
        // /tmp to exist and be writable.
        try (FileOutputStream out = new FileOutputStream("/tmp/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /** The colour at (x, y) in points. */
    private static int at(Bitmap bitmap, float x, float y) {
        // The mask drops alpha so only RGB is compared. For example, at(5, 530) reads pixel (7,
        // 707).
        return bitmap.getPixel(Math.round(x * 4 / 3), Math.round(y * 4 / 3)) & 0xFFFFFF;
    }

    @Test
    public void drawsBackgroundTextShapesAndArrowLine() throws Exception {
        Bitmap page = render(open(Decks.shapes()), "shapes");
        assertEquals(960, page.getWidth());
        // The bottom left corner, clear of every shape, shows the light blue slide background.
        assertEquals(0xCCE0FF, at(page, 5, 530));
        assertEquals(0x00FF00, at(page, 130, 195));
        // x = 40 is the rectangle's left edge, where its black outline is drawn.
        assertEquals(0x000000, at(page, 40, 195));
        // The ellipse's inside is Color.ORANGE, which is (255, 200, 0).
        assertEquals(0xFFC800, at(page, 350, 195));
        // (265, 145) lies inside the ellipse's bounding box but outside the ellipse, so the
        // background shows there.
        assertEquals(0xCCE0FF, at(page, 265, 145));
        // These samples hold only if the bar was rotated: (580, 270) is inside the turned bar, and
        // (490, 195) is inside the unturned bar but outside the turned one.
        assertEquals(0xFF00FF, at(page, 580, 270));
        assertEquals(0xCCE0FF, at(page, 490, 195));
        // The first two samples lie on the line and its end decorations; (560, 407) is 7 points
        // below the line, away from both ends, and so shows background.
        assertEquals(0x000000, at(page, 86, 404));
        assertEquals(0x000000, at(page, 640, 407));
        assertEquals(0xCCE0FF, at(page, 560, 407));
        // Scans pixel rows 15 to 74 (about 11 to 56 points) for the pure red title text and keeps
        // the leftmost and rightmost red columns.
        int left = 960, right = 0;
        for (int x = 0; x < 960; x++) {
            for (int y = 15; y < 75; y++) {
                if ((page.getPixel(x, y) & 0xFFFFFF) != 0xFF0000) continue;
                left = Math.min(left, x);
                right = Math.max(right, x);
            }
        }
        // A centred title has its midpoint at pixel 480 (360 points), within 8 pixels; the width
        // check guards against a single stray red pixel.
        assertEquals(480, (left + right) / 2, 8);
        assertTrue(right - left > 200);
    }

    /** Whether each channel of actual is within 8 of expected. */
    private static void near(int expected, int actual) {
        // Checks the blue, green and red channels in turn, so anti-aliasing and resampling may
        // change each by up to 8.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) <= 8);
        }
    }

    @Test
    public void drawsPicturesWithTheirEffects() throws Exception {
        Bitmap page = render(open(Decks.pictures()), "pictures");
        // Slot 0 (20..180 by 40..160) is cropped to its right half, so white fills the top and
        // black the bottom.
        near(0xFFFFFF, at(page, 60, 70));
        near(0x000000, at(page, 60, 130));
        // The tiled rectangle at x 200..360: red at 207 and 237, 30 points apart, with white at
        // 222 between them, shows the picture repeating along x.
        near(0xFF0000, at(page, 207, 47));
        near(0xFF0000, at(page, 237, 47));
        near(0xFFFFFF, at(page, 222, 47));
        // The slots after the tiled rectangle hold, in order, grayscale at (380, 40), duotone at
        // (560, 40), brightness, colour change, bi-level and half alpha.
        near(0x363636, at(page, 420, 70));
        near(0xFFFF00, at(page, 680, 70));
        near(0x000080, at(page, 680, 130));
        near(0xFF8080, at(page, 60, 330));
        near(0x00FF00, at(page, 240, 330));
        near(0x000000, at(page, 420, 330));
        near(0xFFFFFF, at(page, 500, 330));
        // Half alpha over the grey background: red (255, 0, 0) mixed evenly with (128, 128, 128)
        // gives about (0xC0, 0x40, 0x40).
        near(0xC04040, at(page, 600, 330));
    }

    @Test
    public void pictureWithInsetsOrFlipStaysInBoundsAwayFromTheOrigin() throws Exception {
        // The picture is blue, with its top half painted over by the default Paint, which is
        // opaque black.
        Bitmap picture = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF0000FF);
        new Canvas(picture).drawRect(0, 0, 10, 5, new Paint());
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageElement image = new ImageElement(new DisplayConfig());
        image.sourcePath = file.getPath();
        image.insets = new Insets();
        // With a left inset of 0.5, the left half of the 100 x 100 target stays transparent, and
        // the picture's blue bottom right shows at (175, 190).
        image.insets.left = 0.5f;
        Bitmap target = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        PageCanvas canvas = new PageCanvas(null);
        canvas.setBitmap(target);
        image.draw(canvas, new RectF(100, 100, 200, 200));
        assertEquals(0, target.getPixel(125, 150));
        assertEquals(0xFF0000FF, target.getPixel(175, 190));
        // The target is cleared so the flipped drawing is judged on its own pixels.
        target.eraseColor(0);
        image.insets = null;
        // A vertical flip puts the blue half on top and the black half below, still inside the
        // rectangle at (100, 100).
        image.flipVertical = true;
        image.draw(canvas, new RectF(100, 100, 200, 200));
        assertEquals(0xFF0000FF, target.getPixel(150, 110));
        assertEquals(0xFF000000, target.getPixel(150, 190));
    }

    @Test
    public void drawsMetafilesAndTiffAndSkipsBrokenPicture() throws Exception {
        Bitmap page = render(open(Decks.metafiles()), "metafiles");
        // The WMF, EMF and TIFF are sampled in slots 0, 1 and 2; slot 3 holds the undecodable
        // picture and stays white, and the rectangle below shows drawing went on.
        near(0xFF0000, at(page, 100, 100));
        near(0x0000FF, at(page, 280, 100));
        near(0xFF0000, at(page, 420, 70));
        near(0xFFFFFF, at(page, 640, 100));
        near(0x00FF00, at(page, 100, 360));
    }

    @Test
    public void keepsInvalidatesTrimsAndCancelsPageBitmaps() throws Exception {
        PageDocument document = open(Decks.threeSlides());
        // The deck has three slides (positions 0 to 2), so position 3 gives null; nothing is
        // rendered yet, so page 0 has no rendered page.
        assertNull(document.getPage(3));
        assertNull(document.getRenderedPage(0));
        // Renders all three slides small (72 x 54); the listener must report 0, 1 and 2 in that
        // order.
        document.renderPages(0, 2, 72, 54, "tag");
        Decks.await(() -> rendered.size() == 3);
        assertEquals(java.util.Arrays.asList(0, 1, 2), rendered);
        // After trimming to page 1, page 0 has no bitmap and page 2 no rendered page, while page 1
        // keeps its own.
        document.trimCache(1, 1);
        assertNull(document.getPageBitmap(0));
        assertNull(document.getRenderedPage(2));
        assertSame(document.getPage(1), document.getRenderedPage(1));
        // Invalidating with false returns false and leaves page 1's bitmap in place; with true it
        // returns true and drops that bitmap.
        assertFalse(document.invalidatePages(0, 0, 1, false));
        assertNotNull(document.getPageBitmap(1));
        assertTrue(document.invalidatePages(0, 1, 1, true));
        assertNull(document.getPageBitmap(1));

        rendered.clear();
        // Holding page 0 keeps the render thread from getting past it before the cancel.
        synchronized (document.getPage(0)) {
            document.renderPages(0, 2, 72, 54, null);
            document.cancelRendering();
        }
        // The sleep and the looper idle give any late callback time to arrive. After the cancel,
        // at most one page may still be reported.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(rendered.size() <= 1);
        document.close();
    }

    @Test
    public void unreadableFileFailsWithAMessage() throws Exception {
        File file = File.createTempFile("broken", ".pptx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a presentation".getBytes());
        }
        PageDocument document = new PageDocument(new DisplayConfig());
        try {
            // Plain text is not a zip container, so POI's exception surfaces as an IOException
            // whose message names NotOfficeXmlFileException.
            document.open(file.getPath());
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NotOfficeXmlFileException"));
        }
        // A failed open leaves the document not ready and with no pages.
        assertFalse(document.isReady());
        assertEquals(0, document.getPageCount());
    }
}
