/*
 * Pinch-zoom handler for PPTScrollView. onScaleBegin stops any fling and sets inScale. onScale
 * multiplies the scale by the detector factor, clamps it, lays pages out at the new width and
 * scrolls so that the focus point stays put. onScaleEnd lays pages out once more, redraws and
 * clears inScale.
 */
package com.LorriLor;

import android.view.ScaleGestureDetector;

final class ScrollScaleListener implements ScaleGestureDetector.OnScaleGestureListener
{

    private PPTScrollView view;

    ScrollScaleListener(PPTScrollView view)
    {
        this.view = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector)
    {
        float scaleFactor = detector.getScaleFactor();
        float originalScale = this.view.scale;
        this.view.scale *= scaleFactor;
        this.view.scale = Math.max(this.view.minScale, Math.min(this.view.scale, this.view.maxScale));
        // The factor actually applied after clamping. For example, a scale of 2.9 times 1.1 clamps
        // to 3, so the factor becomes 3/2.9, about 1.034.
        scaleFactor = this.view.scale / originalScale;
        float scrollX = this.view.getScrollX();
        float scrollY = this.view.getScrollY();
        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();
        // On the first callback of a pinch the scale has already changed, but the pages are not
        // laid out again and the view does not scroll until the next callback.
        if ((this.view.lastFocusX == null) || (this.view.lastFocusY == null)){
            view.lastFocusX = focusX;
            view.lastFocusY = focusY;
            return true;
        }

        // A content point at focus + scroll moves to factor times that, so scrolling by (factor -
        // 1)*(focus + scroll) keeps it under the focus. For example, factor 1.5, focus 200 and
        // scroll 0 give a shift of 100.
        float offsetX = this.view.lastFocusX.floatValue() + scrollX;
        float offsetY = (scaleFactor - 1.0F) * (this.view.lastFocusY.floatValue() + scrollY);

        view.reader.pageCache.layoutPages(this.view.getViewWidth() *  view.scale, 0,  view.scaledPageGap *view.scale);

        // keep the previous focus point in place while zooming
        this.view.scrollByClamped(offsetX * (scaleFactor - 1.0F), offsetY, true);

        this.view.lastFocusX = focusX;
        this.view.lastFocusY = focusY;
        return true;
    }



    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector)
    {
        view.lastFocusX = null;
        view.lastFocusY = null;
        view.inScale = true;
        view.scroller.abortAnimation();
        view.scroller.forceFinished(true);
        view.reader.notifyScaleBegin(view.scale);
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector)
    {
        this.view.reader.resetRenderer();
        view.reader.pageCache.layoutPages(this.view.getViewWidth() *  view.scale, 0,  view.scaledPageGap *view.scale);
        view.invalidate();

        view.inScale = false;
        view.reader.notifyScaleEnd(view.scale);
    }

}
