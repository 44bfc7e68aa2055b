package org.apache.poi.b.b.a.a;

import com.LorriLor.PPTPage;
import com.LorriLor.PageLoadListener;
import com.quaviza.canvas.PageCanvas;

// TODO skeleton
public final class b {
    public b(PageCanvas canvas, PPTPage page, PageLoadListener listener) {
    }
}
