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
        view.boxedFloatX = detector.getFocusX();
        view.boxedFloatY = detector.getFocusY();
        view.scroller.forceFinished(true);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float oldScale = view.zoomScale;
        view.zoomScale = Math.max(view.minScale, Math.min(oldScale * detector.getScaleFactor(), view.maxScale));
        float factor = view.zoomScale / oldScale;
        // Scrolling by (scroll + focus) * (factor - 1) keeps the last focus point still.
        view.scrollByDelta((view.getScrollX() + view.boxedFloatX) * (factor - 1),
                (view.getScrollY() + view.boxedFloatY) * (factor - 1), false);
        view.boxedFloatX = detector.getFocusX();
        view.boxedFloatY = detector.getFocusY();
        SlideEditView.limitScrollToBottom(view);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // The next draw renders the visible pages at the new size.
        view.invalidate();
    }
}
