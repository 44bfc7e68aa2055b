package com.quaviza.slide;

import com.quaviza.model.slide.Slide;

// TODO skeleton
public final class PageItem {
    public Slide slide = null;
}
