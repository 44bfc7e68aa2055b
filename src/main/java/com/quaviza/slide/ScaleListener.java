package com.quaviza.slide;

import android.view.ScaleGestureDetector;

/**
 * Pinch zoom: the view's zoomScale follows the fingers within [minScale, maxScale] and the
 * point under the fingers stays in place.
 */
final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final SlideEditView view;

    ScaleListener(SlideEditView view) {
        this.view = view;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        view.focusX = detector.getFocusX();
        view.focusY = detector.getFocusY();
        // Stops a running fling so it does not keep scrolling while the zoom pivots.
        view.scroller.forceFinished(true);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float oldScale = view.zoomScale;
        // The product is clamped, so at either bound the factor below is 1 and nothing scrolls.
        view.zoomScale = Math.max(view.minScale, Math.min(oldScale * detector.getScaleFactor(), view.maxScale));
        float factor = view.zoomScale / oldScale;
        // Scrolling by (scroll + focus) * (factor - 1) keeps the last focus point still.
        view.scrollByDelta((view.getScrollX() + view.focusX) * (factor - 1),
                (view.getScrollY() + view.focusY) * (factor - 1), false);
        // Taken after the scroll, so the next step pivots on where the fingers are now.
        view.focusX = detector.getFocusX();
        view.focusY = detector.getFocusY();
        SlideEditView.limitScrollToBottom(view);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // The next draw renders the visible pages at the new size.
        view.invalidate();
    }
}
