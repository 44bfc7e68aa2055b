package com.quaviza.render.engine;

import com.quaviza.drawing.PageNode;
import com.quaviza.drawing.RenderElement;

import java.util.ArrayList;
import java.util.List;

/**
 * What a slide page draws: its background fill and its shape nodes in drawing order.
 */
public final class RenderConfig {
    public RenderElement background = null;
    /**
     * Final and filled in place; the draw order is the list order.
     */
    public final List<PageNode> nodes = new ArrayList<>();
}
