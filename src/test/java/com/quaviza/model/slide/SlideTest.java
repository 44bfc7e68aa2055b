/*
 * Opens the three-slide test deck through PageDocument and checks the first slide's text boxes. It
 * covers hit testing and the caret, typing, word selection, and search marks in rendered page
 * bitmaps. Pixel checks use a 720 by 540 bitmap filled white first.
 */
package com.quaviza.model.slide;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;

import com.quaviza.drawing.PageNode;
import com.quaviza.drawing.TextNode;
import com.quaviza.engine.DisplayConfig;
import com.quaviza.slide.Decks;
import com.quaviza.slide.PageDocument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SlideTest {
    private PageDocument document;
    private Slide slide;

    @Before
    public void open() throws Exception {
        document = new PageDocument(new DisplayConfig());
        document.open(Decks.threeSlides().getPath());
        slide = document.getPage(0).slide;
    }

    /** Pixels inside (left, top, right, bottom) of bitmap that pass test. */
    private static int count(Bitmap bitmap, int left, int top, int right, int bottom, java.util.function.IntPredicate test) {
        // Counts over half-open ranges, so right and bottom are excluded.
        int found = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) if (test.test(bitmap.getPixel(x, y))) found++;
        }
        return found;
    }

    /** Dark pixels of the second text box, from the page bitmap or from the live drawing. */
    private int darkInSecondBox(boolean live) {
        Bitmap bitmap = Bitmap.createBitmap(720, 540, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // The live path draws the slide onto a canvas, and the other uses the bitmap drawPage
        // paints. The second box's rows are 300 to 380, and a red channel below 100 counts as
        // dark.
        if (live) slide.draw(new Canvas(bitmap)); else slide.drawPage(bitmap);
        return count(bitmap, 40, 300, 680, 380, pixel -> Color.red(pixel) < 100);
    }

    @Test
    public void findsTheTopTextBoxShownWithItsFrameInViewUnits() {
        // The page is drawn at twice its size before hit testing. First argument 200 finds a frame
        // at top 40 and 80 high, 300 finds the box at top 300, and 800 finds nothing.
        slide.drawPage(Bitmap.createBitmap(1440, 1080, Bitmap.Config.ARGB_8888));
        PageNode node = slide.findEditableNode(200, 1000, 2, 0);
        assertEquals(40, node.frame.top, 0.5);
        assertEquals(80, node.frame.height(), 0.5);
        assertEquals(300, slide.findEditableNode(300, 1000, 2, 0).frame.top, 0.5);
        assertNull(slide.findEditableNode(800, 1000, 2, 0));
        Path caret = new Path();
        // After a hit the caret path is not empty.
        slide.getCursorPath(caret);
        assertFalse(caret.isEmpty());
    }

    @Test
    public void typedTextIsDrawnLiveWhileEditingAndInThePageAfter() {
        TextNode node = (TextNode) slide.findEditableNode(200, 1000, 1, 0);
        // The caret goes to the end of "second box". "!", a newline and "xy" are typed, and one
        // delete removes the "y", leaving "second box!\nx".
        slide.setCursorPosition(670, 340, 720, 540);
        slide.setEditState(0);
        assertTrue(slide.isEditing());
        slide.insertText("!");
        slide.insertText("\n");
        slide.insertText("xy");
        slide.deleteBackward();
        assertEquals("second box!\nx", node.text.toString());
        // While editing, the box's text shows only in the live drawing and not in the page bitmap;
        // state 1 turns this round.
        assertEquals(0, darkInSecondBox(false));
        assertTrue(darkInSecondBox(true) > 50);
        slide.setEditState(1);
        assertTrue(darkInSecondBox(false) > 50);
        assertEquals(0, darkInSecondBox(true));
    }

    @Test
    public void pressSelectsAWordAndADragExtendsIt() {
        Path path = new Path();
        // A press at one point, (60, 60), selects the word under it.
        slide.selectRange(path, 720, 540, 60, 60, 60, 60);
        assertEquals("alpha", slide.getSelectedText());
        assertFalse(path.isEmpty());
        PointF start = new PointF();
        slide.getSelectionStart(start, 1440, 1080);
        // At twice the size the start handle sits near x 94.4, within 2, and the line bottom lies
        // more than 15 under half its y.
        assertEquals(94.4, start.x, 2);
        assertTrue(slide.getSelectionStartBottom() > start.y / 2 + 15);
        // Dragging the end to x 600 on the same line extends the selection over three words.
        slide.selectRange(path, 720, 540, 50, 60, 600, 60);
        assertEquals("alpha beta alpha", slide.getSelectedText());
        slide.clearSelection();
        assertEquals("", slide.getSelectedText());
        // Nothing lies at (700, 500), so the box path stays empty and the slide is not editable.
        slide.findTextBox(path, 720, 540, 700, 500);
        assertTrue(path.isEmpty());
        assertFalse(slide.isEditable());
    }

    @Test
    public void searchMarksShowInTheNextPageBitmap() throws Exception {
        document.renderPages(0, 0, 720, 540, null);
        // Each render replaces the page bitmap, so waiting for a new object shows the render after
        // the highlight was set.
        Decks.await(() -> document.getPageBitmap(0) != null);
        Bitmap plain = document.getPageBitmap(0);
        slide.highlight("ALPHA", false);
        document.renderPages(0, 0, 720, 540, null);
        Decks.await(() -> document.getPageBitmap(0) != plain);
        Bitmap marked = document.getPageBitmap(0);
        try (FileOutputStream out = new FileOutputStream("/tmp/highlight.png")) {
            marked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A pixel counts as yellow when red exceeds blue by more than 60. The plain page has none,
        // and the marked one has more than 200 in each of two spans of the first line.
        java.util.function.IntPredicate yellow = pixel -> Color.red(pixel) - Color.blue(pixel) > 60;
        assertEquals(0, count(plain, 40, 40, 680, 120, yellow));
        assertTrue(count(marked, 40, 40, 110, 120, yellow) > 200);
        assertTrue(count(marked, 150, 40, 220, 120, yellow) > 200);
    }
}
