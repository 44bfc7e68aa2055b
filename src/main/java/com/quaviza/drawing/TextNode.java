package com.quaviza.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.quaviza.canvas.PageCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The text of a shape, editable: styled text laid out with StaticLayout in the shape's box less
 * its insets (slide units). It keeps a selection whose end is the caret, and the places a search
 * highlights; caret, selection and hit tests come from the layout, mapped to slide units. Drawing
 * and editing lock the node, since pages are drawn off the main thread.
 */
public final class TextNode extends PageNode {
    /**
     * The alpha of 0x80 makes highlights half transparent, so the text under them stays readable.
     */
    private static final int HIGHLIGHT_COLOR = 0x80FFC107;

    public final SpannableStringBuilder text;
    public final TextPaint paint;
    public final RectF insets = new RectF();
    /** Where the text sits in its box: 0 at the top, 0.5 in the middle, 1 at the bottom. */
    public float verticalPosition = 0;
    public boolean wordWrap = true;

    private StaticLayout layout = null;
    private final Matrix toSlide = new Matrix();
    private final Matrix toLayout = new Matrix();
    private int selectionStart = 0;
    private int selectionEnd = 0;
    private final List<int[]> highlights = new ArrayList<>();

    public TextNode(SpannableStringBuilder text, TextPaint paint) {
        this.text = text;
        this.paint = paint;
    }

    /** Lays the text out again; call it once the box and insets are set and after each edit. */
    public synchronized void relayout() {
        // Kept at least 1 so StaticLayout never gets a zero or negative width from large insets.
        float boxWidth = Math.max(1, transform.width - insets.left - insets.right);
        // Without wrapping, the layout is as wide as the widest paragraph, so no line breaks
        // unless the text has one.
        float width = wordWrap ? boxWidth : Math.max(boxWidth, Layout.getDesiredWidth(text, paint));
        // No extra padding, so the layout height is just the lines and the vertical placement is
        // measured from the text itself.
        layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, (int) Math.ceil(width))
                .setIncludePad(false)
                .build();
        // For example, a box 100 high with no insets and text 40 high gives room 60. A
        // verticalPosition of 0.5 then moves the text down 30. Text taller than the box makes room
        // negative.
        float room = transform.height - insets.top - insets.bottom - layout.getHeight();
        toSlide.setTranslate(insets.left, insets.top + room * verticalPosition);
        toSlide.postConcat(getBoxMatrix());
        // The inverse maps slide points back into layout coordinates for hit tests.
        toSlide.invert(toLayout);
    }

    @Override
    public RenderElement findElement(Node node) {
        return null;
    }

    @Override
    public void draw(PageCanvas canvas) {
        // A hidden node draws nothing here. drawText still draws it.
        if (!hidden) drawText(canvas);
    }

    /** Draws the text and its highlights whether hidden or not (the live drawing while editing). */
    public synchronized void drawText(Canvas canvas) {
        canvas.save();
        canvas.concat(toSlide);
        // Highlights are drawn before the text so the letters stay on top.
        if (!highlights.isEmpty()) {
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(HIGHLIGHT_COLOR);
            Path path = new Path();
            for (int[] range : highlights) {
                layout.getSelectionPath(range[0], range[1], path);
                canvas.drawPath(path, fill);
            }
        }
        layout.draw(canvas);
        canvas.restore();
    }

    /** Whether (x, y), in slide units, lies in the node's box. */
    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        getBoxMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        // The test uses the whole box including insets, and the edges count as inside.
        return point[0] >= 0 && point[1] >= 0 && point[0] <= transform.width && point[1] <= transform.height;
    }

    /** The text offset nearest to (x, y) in slide units. */
    public synchronized int offsetAt(float x, float y) {
        float[] point = {x, y};
        toLayout.mapPoints(point);
        // A point above or below the text maps to the first or last line.
        int line = layout.getLineForVertical((int) point[1]);
        return layout.getOffsetForHorizontal(line, point[0]);
    }

    @Override
    public void moveTo(float x, float y) {
        int offset = offsetAt(x, y);
        setSelection(offset, offset);
    }

    public synchronized void setSelection(int start, int end) {
        // Both ends are clamped into the text and ordered, so start is never past end. The caret
        // stays at the larger one.
        start = Math.max(0, Math.min(start, text.length()));
        end = Math.max(0, Math.min(end, text.length()));
        selectionStart = Math.min(start, end);
        selectionEnd = Math.max(start, end);
    }

    /** Selects the letters and digits around offset. */
    public synchronized void selectWordAt(int offset) {
        // With no letter or digit on either side, the selection collapses to a caret at offset.
        int start = offset;
        int end = offset;
        while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) start--;
        while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) end++;
        setSelection(start, end);
    }

    /** Leaves only the caret (the selection end). */
    public synchronized void collapseSelection() {
        // The caret is the selection end, so this keeps the caret where it is.
        selectionStart = selectionEnd;
    }

    public synchronized boolean hasSelection() {
        return selectionStart != selectionEnd;
    }

    public synchronized String getSelectedText() {
        return text.subSequence(selectionStart, selectionEnd).toString();
    }

    /** Adds the caret, in slide units, to dest. */
    public synchronized void getCaretPath(Path dest) {
        Path path = new Path();
        layout.getCursorPath(selectionEnd, path, text);
        path.transform(toSlide);
        dest.addPath(path);
    }

    /** Adds the selection, in slide units, to dest. */
    public synchronized void getSelectionPath(Path dest) {
        Path path = new Path();
        layout.getSelectionPath(selectionStart, selectionEnd, path);
        path.transform(toSlide);
        dest.addPath(path);
    }

    /**
     * Sets point to the top of the line at the selection start (or end) and returns the bottom of
     * that line, in slide units.
     */
    public synchronized float getSelectionPoint(boolean end, PointF point) {
        int offset = end ? selectionEnd : selectionStart;
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset);
        float[] points = {x, layout.getLineTop(line), x, layout.getLineBottom(line)};
        toSlide.mapPoints(points);
        point.set(points[0], points[1]);
        return points[3];
    }

    /** Marks every place the text holds needle, ignoring case; returns whether there is one. */
    public synchronized boolean highlight(String needle) {
        highlights.clear();
        // An empty needle would match at every offset without moving forward, so it only clears
        // the highlights.
        if (needle.isEmpty()) return false;
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        needle = needle.toLowerCase(Locale.ROOT);
        // The search goes on after each match, so the matches never overlap. For example, "aa" in
        // "aaaa" is found at 0 and 2.
        for (int i = haystack.indexOf(needle); i >= 0; i = haystack.indexOf(needle, i + needle.length())) {
            highlights.add(new int[] {i, i + needle.length()});
        }
        return !highlights.isEmpty();
    }

    /** Puts s in place of the selection and the caret after it ("\n" starts a new paragraph). */
    public synchronized void insert(String s) {
        text.replace(selectionStart, selectionEnd, s);
        // After the replace, the inserted text starts at the old selection start, so the caret
        // goes just past it.
        selectionStart += s.length();
        selectionEnd = selectionStart;
        // Editing shifts the offsets, so the old highlights are dropped.
        highlights.clear();
        relayout();
    }

    /** Removes the selection or, when there is none, the character before the caret. */
    public synchronized void deleteBackward() {
        if (selectionStart == selectionEnd) {
            // A caret at the very start has nothing before it, so nothing changes.
            if (selectionStart == 0) return;
            // The step back is by code point, so a surrogate pair is deleted whole.
            selectionStart = Character.offsetByCodePoints(text, selectionStart, -1);
        }
        text.delete(selectionStart, selectionEnd);
        selectionEnd = selectionStart;
        highlights.clear();
        relayout();
    }
}
