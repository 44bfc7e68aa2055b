/*
 * Runnable that stops the view's scroller if an animation is still running, which ends fling
 * momentum.
 */
package com.LorriLor;

/**
 * 用于停止拖拽惯性
 */
final class FlingStopper implements Runnable {

	private PPTPageView view;
	
	FlingStopper(PPTPageView view) {
		this.view = view;
	}
	
	@Override
	public final void run() {
	    if(view.scroller != null && !view.scroller.isFinished()) {
	    	view.scroller.abortAnimation();
	    }
	}
};
