/*
 * Pinch-zoom handler that changes the PPTPageView's fields directly: begin marks scaling and stops
 * scrolling, each step clamps the scale and shifts the scroll around the focus, and end lays the
 * page out again at the final scale.
 */
package com.LorriLor;

import android.view.ScaleGestureDetector;

final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * 引用参数
	 */
	private PPTPageView view;
	ScaleListener(PPTPageView view) {
		this.view = view;
	}
	
    // 开始缩放
    @Override
	public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
    	view.lastFocusX = null;
        view.lastFocusY = null;
        view.scaling = true;
        view.scroller.abortAnimation();
		view.scroller.forceFinished(true);
		view.reader.notifyScaleBegin(0.0F);
		return true;
	}

    // 缩放中
    @Override
	public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float rawScale = scaleGestureDetector.getScaleFactor();
		
        float oldScale = view.scale;
        view.scale *= rawScale;
         view.scale = Math.max(view.minScale, Math.min(view.scale, view.maxScale));
        
        // The factor actually applied after clamping, e.g. scale 2.8 times 1.2 caps at 3, so the
        // factor becomes about 1.07.
        rawScale = view.scale / oldScale;

		// scroll to point
		float x = view.getScrollX();
		float y = view.getScrollY();
		float screenX = scaleGestureDetector.getFocusX();
		float screenY = scaleGestureDetector.getFocusY();
		// The first step after begin only records the focus; later steps scroll by (scroll +
		// previous focus) * (factor - 1), which keeps that point fixed while the content grows.
		if(view.lastFocusX != null && view.lastFocusY != null) {
			float fx = (x + view.lastFocusX) * (rawScale - 1);
			float fy = (y + view.lastFocusY) * (rawScale - 1);
			view.reader.resetRenderer();
			view.reader.pageCache.layoutPage(view.getViewWidth() * view.scale, view.offsetX * view.scale, view.offsetY * view.scale, view.curPage);
			view.scrollByDelta(fx, fy);
			view.invalidate();
		}
		view.lastFocusX = screenX;
		view.lastFocusY = screenY;
		return true;
	}

	// 缩放结束
	@Override
	public final void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
		// At scale 1 no new layout is done here.
		if(view.scale != 1f) {
			view.reader.resetRenderer();
			view.reader.pageCache.layoutPage(view.getViewWidth() * view.scale, view.offsetX * view.scale, view.offsetY * view.scale, view.curPage);
			view.invalidate();
		}
		view.scaling = false;
	}
};
