/*
 * Keeps one page's pixels in two bitmaps: a render target that a codec draws into, and a cached
 * copy that draw paints. prepareBitmap creates the target, accept copies it into the cache and
 * notifies the PageLoadListener, and draw shows the cache scaled to the rect, or a white rectangle
 * while no cache exists. The ReentrantLock guards cachedBitmap so that it is not recycled or
 * replaced in the middle of a draw; state and pageIndex are plain fields set by callers.
 */
package com.LorriLor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.quaviza.drawing.DrawItem;
import com.quaviza.drawing.Node;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PPTPage extends Node implements PageRenderer {
    private final String tag = "PPTPage";
    private Bitmap bitmap = null; // 渲染用bitmap
    private Bitmap cachedBitmap = null; // 缓存用bitmap
	private int width, height; // page size
	private int state; // page state
	private int pageIndex;
	private ReaderExtension callback = null;
	private Lock lock = new ReentrantLock();
	@SuppressWarnings("unused")
	public PageLoader loader = null;
	private Paint paint;

	public PPTPage() {
		// One white fill paint serves both as the placeholder rectangle and, with filtering on,
		// for drawing the scaled cache.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		bitmap = null;
		state = PageState.UNLOADED;
	}

	@Override
	public final void reset() {
		
		releaseCache();
		
	}
	
    private boolean allocateBitmap() {
        try {
            // setSize must have set the dimensions first; ARGB_8888 takes 4 bytes per pixel, e.g.
            // 1080x1920 needs 8,294,400 bytes, so running out of memory is caught and reported as
            // false.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
        } catch (OutOfMemoryError e) {
            bitmap = null;
            return false;
        }
        return bitmap != null;
    }

	@Override
	public final void setState(int state) {
		this.state = state;
	}
	
	@Override
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	public final void draw(Canvas c, RectF rect) {
		lock.lock();
		if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
			// Scales the cached bitmap to the target rect width, e.g. a 500-wide rect with a
			// 1000-wide bitmap gives 0.5, and places it at the rect's corner.
			float ratio = rect.width() / cachedBitmap.getWidth();
			c.save();
			c.translate(rect.left, rect.top);
			c.scale(ratio, ratio);
			c.drawBitmap(cachedBitmap, 0, 0, paint);
			c.restore();
		} else {
			c.drawRect(rect, paint);
		}
		lock.unlock();
	}

	private boolean cacheBitmap() {
		// Fills only an empty cache from an existing render bitmap; a page that already has a
		// cache returns false, so accept does not notify a second time.
		if (cachedBitmap != null || bitmap == null) return false;
		
	    Bitmap buffer = null;
	    try {
	        // Throwable is caught, so out-of-memory here also returns false and leaves the cache
	        // untouched.
	        buffer = Bitmap.createBitmap(bitmap);
	    } catch (Throwable ex) {
	        return false;
	    }
	    
	    lock.lock();
	    // Checked again under the lock because another thread may have set a cache after the
	    // unlocked check above.
	    if (cachedBitmap != null) {
	        cachedBitmap.recycle();
	    }

		cachedBitmap = buffer;
		lock.unlock();
		return true;
	}

	@Override
	public final void accept(Object visitor) {
		// visitor must be a PageLoadListener or the cast throws ClassCastException; the listener
		// hears only when the cache was newly filled.
		PageLoadListener listener = (PageLoadListener)visitor;
		if (cacheBitmap()) {
			listener.onPageLoaded(this);
		}
	}
	
	@Override
	public final DrawItem build() {
		return null;
	}

	/**
	 * Changing the page drops the cache, so draw shows the white placeholder rather than the
	 * previous page's pixels; the render bitmap is kept.
	 */
	public final void setPageIndex(int index) {
		pageIndex = index;
		lock.lock();
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
		lock.unlock();
	}

	@Override
	public final boolean isReady() {
		// Ready only when the cache matches the current setSize dimensions, so after a resize the
		// old cache counts as not ready.
		return cachedBitmap != null
				&& cachedBitmap.getWidth() == width
				&& cachedBitmap.getHeight() == height;
	}
	
	/**
	 * Hands the render bitmap to the cache without copying, leaving no render bitmap so
	 * prepareBitmap can allocate a new one.
	 */
	public final synchronized void swapBitmap() {
		lock.lock();
		if (cachedBitmap != null) cachedBitmap.recycle();
		cachedBitmap = bitmap;
		lock.unlock();
		bitmap = null;
	}
	
	public final int getState() {
		return state;
	}

	public final boolean prepareBitmap() {
		// Returns false both when a render bitmap already exists and when allocation fails.
		if (bitmap != null) return false;
		allocateBitmap();
        return bitmap != null;
	}

    public final void releaseCache() {
        lock.lock();
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
        	cachedBitmap.recycle();
            cachedBitmap = null;
        }
        lock.unlock();
        // Also sets the state back to UNLOADED, the same state a new page starts in.
        state = PageState.UNLOADED;
    }
    
    /** Drops the render bitmap and the cache after running out of memory, so the page renders again. */
    public final void releaseBitmaps() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        releaseCache();
    }

    public final int getPageIndex() {
		return pageIndex;
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}
}
