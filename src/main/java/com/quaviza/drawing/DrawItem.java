package com.quaviza.drawing;

/**
 * What a node builds for a later drawing pass; the pages of this reader draw at once and build
 * none.
 */
public final class DrawItem {
}
