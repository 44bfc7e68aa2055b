/*
 * Lets the loader thread ask before rendering a page and report the outcome.
 */
package com.LorriLor;

public interface PageLoadListener {
	boolean canLoadPage(int pageIndex);
	void onPageLoaded(PageRenderer page);
	void onPageFailed(PageRenderer page);
	void onPageSkipped();
}
