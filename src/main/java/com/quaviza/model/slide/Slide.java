package com.quaviza.model.slide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.quaviza.canvas.PageCanvas;
import com.quaviza.drawing.PageContent;
import com.quaviza.drawing.PageNode;
import com.quaviza.drawing.TextNode;

import java.util.List;

/**
 * One slide as the project's drawing nodes (built by SlideReader): a PageContent drawn on a
 * PageCanvas, and the slide's own text nodes, which SlideEditView searches, selects and edits.
 * Paths and sizes are in slide units (points). SlideEditView passes page pixels: the page's width
 * and height at the current zoom, and points measured from the page's top left; scaleForWidth and
 * scaleForHeight map slide units onto them. One text node at a time is the active one (the one
 * last found, selected or edited). While it is edited (setEditState(0)) the page bitmap leaves it
 * out and draw(Canvas) draws it live; setEditState(1) puts it back.
 */
public final class Slide {
    private final float width;
    private final float height;
    private final PageContent page;
    private final List<TextNode> textNodes;
    private TextNode activeNode = null;
    private boolean editing = false;
    private volatile int revision = 0;
    private volatile float pageScale = 1;

    public Slide(float width, float height, PageContent page, List<TextNode> textNodes) {
        this.width = width;
        this.height = height;
        this.page = page;
        this.textNodes = textNodes;
    }

    /** Draws the page stretched over bitmap (called off the main thread). */
    public void drawPage(Bitmap bitmap) {
        // A new PageCanvas is made per call. scaleX and scaleY are set apart, so a bitmap of
        // another aspect ratio stretches the page rather than letterboxing it.
        PageCanvas canvas = new PageCanvas(page);
        canvas.setBitmap(bitmap);
        canvas.scaleX = bitmap.getWidth() / width;
        canvas.scaleY = bitmap.getHeight() / height;
        // findEditableNode measures with this scale, so it follows the last bitmap drawn. It stays
        // 1 until the first drawPage. It is volatile because drawPage runs off the main thread.
        pageScale = canvas.scaleX;
        canvas.scale(canvas.scaleX, canvas.scaleY);
        page.draw(canvas);
    }

    /** Changes whenever a page bitmap drawn now would look different from one drawn before. */
    public int getRevision() {
        return revision;
    }

    /** 0: the active text node is being edited and is drawn live; 1: editing has ended. */
    public void setEditState(int state) {
        // Any state but 0, or having no active node, ends editing.
        boolean edit = state == 0 && activeNode != null;
        // When nothing changes, the revision stays, so the page bitmap is not redrawn for nothing.
        if (edit == editing) return;
        editing = edit;
        if (activeNode != null) activeNode.hidden = edit;
        revision++;
    }

    /**
     * The topmost text node that shows between top and bottom (view pixels, where the page starts
     * at pageOffset), made the active one. Its frame is set in view pixels at zoom 1, which is how
     * SlideEditView reads it (frame times zoomScale plus the page offset).
     */
    public PageNode findEditableNode(int top, int bottom, float zoomScale, float pageOffset) {
        TextNode found = null;
        RectF foundBox = null;
        for (TextNode node : textNodes) {
            RectF box = bounds(node);
            // This maps slide units to view pixels: a top of 100 with pageScale 2 and pageOffset
            // 30 gives 230.
            float nodeTop = box.top * pageScale + pageOffset;
            float nodeBottom = box.bottom * pageScale + pageOffset;
            // The comparisons are strict, so a node that only touches the range at an edge is not
            // found. The smallest top wins; on equal tops the earlier node stays.
            if (nodeBottom > top && nodeTop < bottom && (found == null || box.top < foundBox.top)) {
                found = node;
                foundBox = box;
            }
        }
        if (found == null) return null;
        // For example, a box top of 100 with pageScale 2 and zoomScale 2 gives a frame top of 100.
        // Times zoom 2, plus the page offset, it lands back on 200 plus the offset.
        float viewScale = pageScale / zoomScale;
        found.frame.set(foundBox.left * viewScale, foundBox.top * viewScale,
                foundBox.right * viewScale, foundBox.bottom * viewScale);
        activate(found);
        return found;
    }

    public void getCursorPath(Path path) {
        path.reset();
        if (activeNode != null) activeNode.getCaretPath(path);
    }

    public String getSelectedText() {
        return activeNode == null ? "" : activeNode.getSelectedText();
    }

    public float scaleForWidth(int pageWidth) {
        return pageWidth / width;
    }

    public float scaleForHeight(int pageHeight) {
        return pageHeight / height;
    }

    /** Marks every place the slide's text holds text; clear (or an empty text) removes the marks. */
    public void highlight(String text, boolean clear) {
        for (TextNode node : textNodes) {
            // A null text also clears the marks.
            node.highlight(clear || text == null ? "" : text);
        }
        revision++;
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Selects from (x1, y1) to (x2, y2) in the active text node, or, when both are one point (a
     * long press), the word of the text node there; path gets the selection in slide units.
     */
    public void selectRange(Path path, int pageWidth, int pageHeight, float x1, float y1, float x2, float y2) {
        path.reset();
        // This maps page pixels to slide units. A pageWidth of 1440 on a 720-point slide gives
        // scale 2, so x1 of 300 becomes 150.
        float startX = x1 / scaleForWidth(pageWidth);
        float startY = y1 / scaleForHeight(pageHeight);
        // Equal end points mean a long press, not a drag.
        if (x1 == x2 && y1 == y2) {
            TextNode node = nodeAt(startX, startY);
            if (node == null) return;
            activate(node);
            node.selectWordAt(node.offsetAt(startX, startY));
        } else {
            // A drag with no active node starts in the node under its first point. With no node
            // there, the path stays empty.
            if (activeNode == null) activate(nodeAt(startX, startY));
            if (activeNode == null) return;
            activeNode.setSelection(activeNode.offsetAt(startX, startY),
                    activeNode.offsetAt(x2 / scaleForWidth(pageWidth), y2 / scaleForHeight(pageHeight)));
        }
        // Both branches leave activeNode set at this point.
        activeNode.getSelectionPath(path);
    }

    /** Makes the text node at (x, y) the active one and puts its outline in path (empty when none). */
    public void findTextBox(Path path, int pageWidth, int pageHeight, float x, float y) {
        path.reset();
        TextNode node = nodeAt(x / scaleForWidth(pageWidth), y / scaleForHeight(pageHeight));
        // This also runs with null: a tap outside every text node clears the active node and ends
        // editing.
        activate(node);
        if (node != null) node.getOutline(path);
    }

    /** Whether a text node is active, so there is text to select or edit. */
    public boolean isEditable() {
        return activeNode != null;
    }

    /** Leaves only the caret of the active text node. */
    public void clearSelection() {
        if (activeNode != null) activeNode.collapseSelection();
    }

    /** Puts the caret at (x, y) in the text node there; outside every text node it stays. */
    public void setCursorPosition(float x, float y, int pageWidth, int pageHeight) {
        float slideX = x / scaleForWidth(pageWidth);
        float slideY = y / scaleForHeight(pageHeight);
        TextNode node = nodeAt(slideX, slideY);
        if (node == null) return;
        activate(node);
        node.moveTo(slideX, slideY);
    }

    /** Sets point (page pixels) to the top of the line at the selection start; unchanged without a selection. */
    public void getSelectionStart(PointF point, int pageWidth, int pageHeight) {
        getSelectionPoint(false, point, pageWidth, pageHeight);
    }

    public void getSelectionEnd(PointF point, int pageWidth, int pageHeight) {
        getSelectionPoint(true, point, pageWidth, pageHeight);
    }

    /** The bottom of the line at the selection start, in slide units. */
    public float getSelectionStartBottom() {
        return activeNode == null ? 0 : activeNode.getSelectionPoint(false, new PointF());
    }

    public float getSelectionEndBottom() {
        return activeNode == null ? 0 : activeNode.getSelectionPoint(true, new PointF());
    }

    /** Draws the text node being edited, on a canvas scaled to slide units. */
    public void draw(Canvas canvas) {
        if (editing && activeNode != null) activeNode.drawText(canvas);
    }

    /** Inserts text at the caret of the text being edited ("\n" starts a new line). */
    public void insertText(String text) {
        if (activeNode == null) return;
        activeNode.insert(text);
        // A hidden node is drawn live by draw(Canvas), so its edits leave the page bitmap
        // unchanged and need no new revision.
        if (!activeNode.hidden) revision++;
    }

    /** Removes the character before the caret of the text being edited. */
    public void deleteBackward() {
        if (activeNode == null) return;
        activeNode.deleteBackward();
        if (!activeNode.hidden) revision++;
    }

    private void getSelectionPoint(boolean end, PointF point, int pageWidth, int pageHeight) {
        if (activeNode == null || !activeNode.hasSelection()) return;
        PointF top = new PointF();
        activeNode.getSelectionPoint(end, top);
        // This maps slide units to page pixels.
        point.set(top.x * scaleForWidth(pageWidth), top.y * scaleForHeight(pageHeight));
    }

    /** Makes node the active one; while editing, the node drawn live moves with it. */
    private void activate(TextNode node) {
        if (node == activeNode) return;
        // The node being given up shows in the page bitmap again.
        if (activeNode != null && activeNode.hidden) {
            activeNode.hidden = false;
            revision++;
        }
        activeNode = node;
        if (editing) {
            // Editing follows the new node; activating null ends it.
            editing = node != null;
            if (node != null) node.hidden = true;
            revision++;
        }
    }

    /** The topmost text node whose box holds (x, y), in slide units. */
    private TextNode nodeAt(float x, float y) {
        // The search runs from the end, so where boxes overlap, the node later in the list wins.
        for (int i = textNodes.size() - 1; i >= 0; i--) {
            if (textNodes.get(i).contains(x, y)) return textNodes.get(i);
        }
        return null;
    }

    private static RectF bounds(PageNode node) {
        Path outline = new Path();
        node.getOutline(outline);
        RectF box = new RectF();
        outline.computeBounds(box, true);
        return box;
    }
}
