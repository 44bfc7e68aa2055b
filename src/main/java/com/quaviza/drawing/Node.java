package com.quaviza.drawing;

/**
 * Something that is drawn on a page: a rendered page image or a node of a slide.
 */
public abstract class Node {
    public abstract void accept(Object visitor);

    /**
     * May return null. PageNode always does.
     */
    public abstract DrawItem build();
}
