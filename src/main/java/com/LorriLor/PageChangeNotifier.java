/*
 * Runnable that reports the current page to the reader's listener as one-based page, page count
 * and, when a scroll view exists, whether it can scroll.
 */
package com.LorriLor;

import android.os.Bundle;

final class PageChangeNotifier implements Runnable {
	private int pageIndex, pageCount;
	private LorriLor reader;
	PageChangeNotifier(LorriLor reader, int pageIndex, int pageCount) {
		this.reader = reader;
		this.pageIndex = pageIndex;
		this.pageCount = pageCount;
	}
	
	@Override
	public final void run() {
        Bundle bundle = new Bundle();
        bundle.putInt("cur_page", pageIndex + 1);
        bundle.putInt("page_count", pageCount);
        if(reader.scrollView != null) {
        	bundle.putBoolean("enable_seek", reader.scrollView.isScrollable());
        }
        if(reader.listener != null) {
			reader.listener.callbackAction(1, bundle, null);
			// Converts the zero-based index to one-based, so index 4 of 5 pages also triggers a
			// second callback action.
			if(pageIndex + 1 == pageCount && pageCount > 1) {
				reader.listener.callbackAction(14, null, null);
			}
		}
	}
}
