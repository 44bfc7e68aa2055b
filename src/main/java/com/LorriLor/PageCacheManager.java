/*
 * Keeps one PPTPage per slide and decides which pages hold a rendered bitmap. initPages creates
 * the pages and reads the source page size. layoutPages or layoutPage then fits that size to the
 * view width and marks pages UNLOADED. While the view scrolls, updateRange or updateAround frees
 * the bitmaps of distant LOADED pages and hands visible UNLOADED pages to the PageLoader queue,
 * and drawPage lets a page draw itself. One ReentrantLock guards the pages array, which release
 * can clear, and initPages must run before any layout call because the height depends on the size
 * it reads.
 */
package com.LorriLor;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PageCacheManager {
    private final String tag = "PageCacheManager";
    /**
     * Guards the pages array and page states against release, which the loader thread calls from
     * the finally block of its run loop.
     */
    private Lock lock = new ReentrantLock();
    private PageLoader loader;
    /**
     * Indexed by page number; it becomes null after release(true), so every method here that reads
     * it checks for null under the lock.
     */
    private PPTPage[] pages;
    /**
     * Set to zero by release, which makes every loop here run no steps and makes layoutPage and
     * drawPage reject every index.
     */
    private int pageCount;
    // Laid-out page size and the source page size
    private float width, height, originalWidth, originalHeight;
    /**
     * Horizontal padding applies to each side of the page; the vertical padding is used only by
     * getBottom.
     */
    private float paddingX, paddingY;

    /**
     * Registers itself with the loader so the loader thread can release this cache when it stops;
     * the array stays full of nulls until initPages fills it.
     */
    PageCacheManager(PageLoader loader, int pageCount) {
        this.loader = loader;
        this.pageCount = pageCount;
        this.loader.setPageCache(this);
        pages = new PPTPage[this.pageCount];
    }

    /**
     * Width is the view width minus padding on both sides, and height keeps the source aspect
     * ratio: a 1080 view with 40 padding gives width 1000, and a 960 by 720 source then gives
     * height 750.
     */
    private void updateSize(float viewWidth, float paddingX, float paddingY) {
        this.paddingX = paddingX;
        this.paddingY = paddingY;
        width = viewWidth - 2 * this.paddingX;
        height = width * originalHeight / originalWidth;
    }

    public final void initPages() {
        for (int index = 0; index < pageCount; index++) {
            PPTPage page = new PPTPage();
            page.loader = loader;
            page.setPageIndex(index);
            pages[index] = page;
        }
        // Read here and never elsewhere, so updateSize has a usable source size only after this
        // call.
        originalWidth = loader.pageSource.getWidth();
        originalHeight = loader.pageSource.getHeight();
    }

    /**
     * Resizing puts every page back in UNLOADED, so all of them are rendered again on their next
     * request.
     */
    public final void layoutPages(float viewWidth, float paddingX, float paddingY) {
        updateSize(viewWidth, paddingX, paddingY);
        lock.lock();
        for (int index = 0; pages != null && index < pageCount; index++) {
            PageRenderer page = pages[index];
            if (page != null) {
                // Sizes are rounded to whole pixels, so a computed height of 749.6 becomes 750.
                page.setSize(Math.round(width), Math.round(height));
                page.setState(PageState.UNLOADED);
            }
        }
        lock.unlock();
    }

    public final void layoutPage(float viewWidth, float paddingX, float paddingY, int pageIndex) {
        // Out-of-range indices are ignored, including every index once release has set pageCount
        // to zero.
        if (pageIndex < 0 || pageCount - 1 < pageIndex) {
            return;
        }
        updateSize(viewWidth, paddingX, paddingY);
        lock.lock();
        // Only the array lookup is locked, because release may null the array; the page itself is
        // resized after unlocking.
        PageRenderer page = pages == null ? null : pages[pageIndex];
        lock.unlock();
        if (page != null) {
            page.setSize(Math.round(width), Math.round(height));
            page.setState(PageState.UNLOADED);
        }
    }

    /**
     * Pages more than one place outside the visible range drop their rendered bitmap (LOADED),
     * keeping one neighbour on each side. Visible pages still in UNLOADED are queued. The indices
     * are not clamped, so endIndex must be below pageCount.
     */
    public final void updateRange(int startIndex, int endIndex) {
        lock.lock();
        if (pages == null) {
            lock.unlock();
            return;
        }
        // The loop stops before startIndex - 1, so one page before the range keeps its bitmap:
        // with a range of 5 to 7, pages 0 to 3 are reset and page 4 is kept.
        for (int index = 0; index < startIndex - 1; index++) {
            if (pages[index].getState() == PageState.LOADED) {
                pages[index].reset();
            }
        }
        // Starting at endIndex + 2 keeps one page after the range: with a range of 5 to 7, page 8
        // keeps its bitmap and pages from 9 on are reset.
        for (int index = endIndex + 2; index < pageCount; index++) {
            if (pages[index].getState() == PageState.LOADED) {
                pages[index].reset();
            }
        }
        for (int index = startIndex; index <= endIndex; index++) {
            PPTPage page = pages[index];
            // Only UNLOADED pages are queued, and enqueue marks them QUEUED, so calling this on
            // every scroll does not queue a page twice.
            if (page.getState() == PageState.UNLOADED) {
                loader.enqueue(page);
            }
        }
        lock.unlock();
    }

    /**
     * Works like updateRange for a single centre page. It keeps one neighbour on each side, queues
     * the centre page, then queues only the neighbour in the scroll direction. centerIndex is not
     * checked, so it must lie between 0 and pageCount - 1.
     */
    public final void updateAround(int centerIndex, boolean forward) {
        lock.lock();
        if (pages == null) {
            lock.unlock();
            return;
        }
        for (int index = 0; index < centerIndex - 1; index++) {
            if (pages[index].getState() == PageState.LOADED) {
                pages[index].reset();
            }
        }
        for (int index = centerIndex + 2; index < pageCount; index++) {
            if (pages[index].getState() == PageState.LOADED) {
                pages[index].reset();
            }
        }
        // The centre page is queued before its neighbour, so the loader's first-in first-out queue
        // renders it first.
        if (pages[centerIndex].getState() == PageState.UNLOADED) {
            loader.enqueue(pages[centerIndex]);
        }
        if (forward) {
            // The bound keeps the last page from queuing past the end: with 10 pages and a centre
            // of 9, only page 9 can be queued.
            if (centerIndex < pageCount - 1 && pages[centerIndex + 1].getState() == PageState.UNLOADED) {
                loader.enqueue(pages[centerIndex + 1]);
            }
        } else {
            if (centerIndex > 0 && pages[centerIndex - 1].getState() == PageState.UNLOADED) {
                loader.enqueue(pages[centerIndex - 1]);
            }
        }
        lock.unlock();
    }
    
    /**
     * @param pageIndex
     *            index of the page to draw on canvas.
     * @param pageRect
     *            rectangle the page is drawn into
     */
    public final void drawPage(Canvas canvas, int pageIndex, RectF pageRect) {
        if (pageIndex < 0 || pageCount - 1 < pageIndex) {
            return;
        }
        PageRenderer page = null;
        // The reference is read under the lock and drawn after unlocking, so a long draw does not
        // block range updates.
        lock.lock();
        if (pages != null) {
        	page = pages[pageIndex];
        }
        lock.unlock();
        if (page != null) {
        	page.draw(canvas, pageRect);
        }
    }

    /**
     * @param release
     *            release all the source if @param:release is true
     */
    public final void release(boolean release) {
        // Every page is reset first, then pageCount is zeroed. With release false, the array stays
        // but no loop or index check reaches it any more.
        lock.lock();
        if (pages != null) {
            for (int index = 0; index < pageCount; index++) {
                PageRenderer page = pages[index];
                if (page != null) {
                    page.reset();
                }
            }
        }
        pageCount = 0;
        if (release) {
            pages = null;
            loader = null;
        }
        lock.unlock();
    }

    public final float getWidth() {
        return width;
    }

    public final float getHeight() {
        return height;
    }

    /**
     * Bottom edge of one page, measured from the top padding: a paddingY of 20 and a height of 750
     * give 770.
     */
    public final float getBottom() {
        return paddingY + height;
    }

    public final float getPaddingX() {
        return paddingX;
    }
    
    public final float getPaddingY() {
    	return paddingY;
    }
}
