package com.quaviza.drawing;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.quaviza.canvas.PageCanvas;

/**
 * A node of a slide. transform places it on the slide (slide units: points); frame is the box
 * SlideEditView reads when it scrolls a text node into view (see Slide.findEditableNode).
 */
public abstract class PageNode extends Node {
    public PageNode parent = null;
    public boolean hidden = false;
    public Transform transform = new Transform();
    public RectF frame = new RectF();

    public abstract RenderElement findElement(Node node);

    public abstract void draw(PageCanvas canvas);

    /** Adds the node's box, turned by its rotation, to path (slide units). */
    public void getOutline(Path path) {
        Path box = new Path();
        // The rectangle is wound clockwise, in the node's own units, before the box matrix maps it
        // onto the slide.
        box.addRect(0, 0, transform.width, transform.height, Path.Direction.CW);
        box.transform(getBoxMatrix());
        path.addPath(box);
    }

    /** Maps the node's own box (0, 0, width, height) onto the slide. */
    protected final Matrix getBoxMatrix() {
        Matrix matrix = new Matrix();
        // The rotation is about the centre of the untranslated box, and only then is the box
        // moved. For example, a 100 by 50 box turns about (50, 25) before any translate is added.
        // Swapping the two steps would rotate about the wrong point.
        matrix.setRotate(transform.rotation, transform.width / 2, transform.height / 2);
        matrix.postTranslate(transform.translateX, transform.translateY);
        return matrix;
    }

    /** Puts the caret of a text node at the nearest place to (x, y); other nodes have none. */
    public void moveTo(float x, float y) {
    }

    /** No visitor walks the nodes of a slide. */
    @Override
    public void accept(Object visitor) {
    }

    /** A slide's nodes draw at once and build nothing for later. */
    @Override
    public DrawItem build() {
        // Always null here.
        return null;
    }
}
