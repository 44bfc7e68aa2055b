package com.LorriLor;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Worker loop that renders queued pages one at a time. On exit it closes the codec and releases
 * the page cache.
 */
public final class PageLoader implements Runnable {
    private final String className;
    PageLoadListener listener;
    final AtomicBoolean running;
    private PageCacheManager pageCache;
    Thread thread;
    final ArrayBlockingQueue queue;
    final PPTCodec pageSource;

    PageLoader(PPTCodec codec) {
        className = getClass().getName();
        running = new AtomicBoolean(true);
        pageCache = null;
        // The capacity is 20. offer() in enqueue refuses a page when the queue is full, and that
        // page goes back to UNLOADED so a later range update queues it again.
        queue = new ArrayBlockingQueue(20);
        pageSource = codec;
        thread = null;
    }

    /**
     * Takes every page that is still waiting and puts it back to UNLOADED, so a later updateRange
     * queues it again.
     */
    @SuppressWarnings("unchecked")
    public final void cancelPending() {
        ArrayList pending = new ArrayList();
        queue.drainTo(pending);
        int size = pending.size();
        for (int index = 0; index < size; index++) {
            PageRenderer page = (PageRenderer) pending.get(index);
            page.setState(PageState.UNLOADED);
        }
    }

    /**
     * QUEUED marks the page as queued, so updateRange and updateAround do not add it twice.
     */
    public final void enqueue(PPTPage page) {
        page.setState(PageState.QUEUED);
        if (!queue.offer(page)) page.setState(PageState.UNLOADED);
    }

    public final void setPageCache(PageCacheManager pageCache) {
        this.pageCache = pageCache;
    }
    
    public final void setListener(PageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        // Appends the thread id to the name so this worker can be told apart from others.
        thread.setName(thread.getName() + thread.getId());
        try {
            while (running.get()) {
                PPTPage page = (PPTPage)queue.take();
                // A page with a negative index is a sentinel that stops the loop without
                // interrupting take().
                if (page.getPageIndex() < 0) {
                    break;
                }
                if (listener.canLoadPage(page.getPageIndex())) {
                    // Pages that are already rendered and ready are skipped, because they may have
                    // been queued again in the meantime.
                    if (page.getState() != PageState.LOADED 
                            || !page.isReady()) {
                        if (!page.prepareBitmap()) {
                            listener.onPageSkipped();
                        } else {
                            try {
                                boolean renderResult = false;
                                if (page.getPageIndex() >= 0
                                        && page.getPageIndex() < pageSource.getPageCount()
                                        && pageSource.renderTo(page, listener)) {
                                    page.swapBitmap();
                                    renderResult = true;
                                }
                                if (renderResult) {
                                    listener.onPageLoaded(page);
                                } else {
                                    listener.onPageFailed(page);
                                }
                                // Skips the shared failure report below, which is reached only
                                // when preparation failed or memory ran out.
                                continue;
                            } catch (OutOfMemoryError error) {
                                // The page's bitmaps are reset and a collection is requested
                                // before the failure is reported.
                                page.releaseBitmaps();
                                System.gc();
                            } catch (RuntimeException ex) {
                                // A failure of one page is reported below and the loop goes on.
                                ex.printStackTrace();
                            }
                        }
                        // Skipped pages, pages that ran out of memory and pages that threw are
                        // reported as failed
                        listener.onPageFailed(page);
                    }
                }
            }
        } catch (Throwable t) {
        } finally {
            queue.clear();
            try {
                // The short pause gives in-flight draw calls time to finish before the codec is
                // closed.
                Thread.sleep(100L);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            try {
                pageSource.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (pageCache != null) {
                pageCache.release(true);
            }
            listener = null;
        }
    }
}
