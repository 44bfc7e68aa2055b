/*
 * A vertically scrolling, pinch-zoomable page view that stacks document pages as equal-height
 * cells taken from reader.pageCache and draws only the cells in view. Touch events pass through
 * the scale detector and the tap detector before the view's own drag and fling handling. Drags
 * move the content through scrollByClamped. Flings run on the Scroller and are stepped in
 * computeScroll, which also hands the visible page range to the cache once scrolling stops. A
 * separate scrollOffset, kept between -scrollInitHeight and 0, tracks the band above page 0 and is
 * sent to the reader in bundles. Most methods read reader.pageCache, so they need the cache that
 * PageLoadTask creates before reloadDocument runs.
 */
package com.LorriLor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Scroller;

public final class PPTScrollView extends View implements PageLoadListener
{
    private final String tag = "PPTScrollView";
    private ScaleGestureDetector scaleDetector = null;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener = null;
    private GestureDetector gestureDetector = null;
    private GestureDetector.SimpleOnGestureListener gestureListener = null;
    LorriLor reader;
    private int viewHeight = 0;
    private int viewWidth = 0;
    private int pageCount = 0;
    /**
     * Set by the scale listener between onScaleBegin and onScaleEnd; while true, computeScroll
     * skips the page-range update and ACTION_UP starts no fling.
     */
    boolean inScale = false;
    /**
     * Recomputed from the view size in setViewSize, so this starting value only lasts until the
     * first size is set.
     */
    float maxScale = 3.0F;
    float minScale = 1.0F;
    float scale = 1.0F;
    private int defaultPageGap = 10;
    private int pageGap = 0;
    /**
     * Unscaled gap between pages; layout multiplies it by scale, and scrollToPage resets it to
     * defaultPageGap.
     */
    int scaledPageGap = 10;
    private boolean dragging = false;
    private int activePointerId = -1;
    private float lastX;
    private float lastY;
    /**
     * Focus of the previous scale callback; null at the start of each pinch, so the first onScale
     * only records it.
     */
    Float lastFocusX;
    Float lastFocusY;
    private int maxFlingVelocity;
    private int minFlingVelocity;
    private boolean multiTouch = false;
    private float downX;
    private float downY;
    private boolean tapCandidate = false;
    private int touchSlop;
    private VelocityTracker velocityTracker;
    Scroller scroller;
    /**
     * Height of the band above page 0; vertical scroll may go as low as -scrollInitHeight, and
     * scrollOffset is clamped to this same range.
     */
    int scrollInitHeight = 0;
    private Paint bgPaint = null;
    private Paint bgTitlePaint = null;
    private Integer bgColor = null;
    private Integer extraColor = null;
    private RectF cellRect;
    /**
     * Extra space after the last page, added by getLastPageBottom and therefore part of every
     * lower scroll bound.
     */
    private int scrollBottomHeight = 0;
    float scrollOffset = 0.0F;
    /**
     * Integer sum of the drag and snap deltas passed to updateScroll since the current drag began.
     */
    private int scrollDelta = 0;
    /**
     * The scrollOffset captured when the drag started; updateScroll measures scrollDelta from it.
     */
    private float scrollStart = 0.0F;
    /**
     * True from the moment a move passes the slop until finishScroll snaps scrollOffset;
     * updateScroll and finishScroll do nothing while it is false.
     */
    private boolean scrollActive;
    /**
     * Scroller Y of the previous computeScroll step, so that updateScroll receives a per-frame
     * delta and not an absolute position.
     */
    private float lastFlingY = 0.0F;
    private RectF drawRect = new RectF();
    /**
     * Posted 100 ms after ACTION_DOWN and removed when a drag starts, on cancel, on a second
     * pointer and in release.
     */
    private Runnable pressRunnable = new ScrollAbortTask(this);


    public PPTScrollView(LorriLor reader)
    {
        super(reader.getActivity());
        this.reader = reader;
        this.scaleListener = new ScrollScaleListener(this);
        this.scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        this.gestureListener = new TapGestureListener(this);
        this.gestureDetector = new GestureDetector(getContext(), gestureListener);
        this.cellRect = new RectF();
        this.scroller = new Scroller(getContext());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());

        // A fixed 100-pixel slop decides when a move becomes a drag; the much smaller 10-pixel
        // test in ACTION_MOVE, which only cancels a tap, is separate.
        this.touchSlop = 100;
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Treats y as a delta and adds it to scrollDelta, then sets scrollOffset to scrollStart +
     * scrollDelta clamped to [-scrollInitHeight, 0] and sends it to the reader; x is passed on
     * unchanged. For example, with scrollInitHeight 120 and scrollStart -120, deltas of 30 and
     * then 50 give scrollDelta 80 and an offset of -40.
     */
    private void updateScroll(float x, float y)
    {
        if (!scrollActive)
            return;
        // The int cast truncates toward zero on each call, so moves smaller than one pixel add
        // nothing: 0 + 0.7 stays 0.
        this.scrollDelta = ((int)(scrollDelta + y));
        y = Math.min(Math.max(scrollStart + scrollDelta, -scrollInitHeight), 0.0F);
        Bundle bundle = new Bundle();
        bundle.putFloat("touch_x", x);
        bundle.putFloat("touch_y", y);
        bundle.putFloat("touch_ratio", scale);
        reader.notifyBundle(bundle);
        scrollOffset = y;
    }

    /**
     * Every page cell is getBottom() high, so the index is a floor division clamped to [0,
     * pageCount-1]. With bottom 800, y 1700 gives 2, and negative y in the title band clamps to 0.
     * Returns -1 before the document is open.
     */
    private int pageIndexAt(int y) {
        if (!reader.opened)
            return -1;
        float bottom = reader.pageCache.getBottom();
        int index = (int)Math.floor(y / bottom);
        return Math.min(pageCount - 1, Math.max(0, index));
    }

    /**
     * Picks a scroll Y for a page in one of three ways: first page, or content no taller than the
     * view, gives -scrollInitHeight; last page gives maxScroll - scrollInitHeight; any other page
     * gets a position proportional to its index.
     */
    private int scrollForPage(int pageIndex) {
        int maxScroll = (int)Math.max(0.0F, getLastPageBottom() - getViewHeight());
        if ((maxScroll != 0) && (pageIndex != 0) && (pageIndex != pageCount - 1)) {
            // The proportional position plus half a cell, clamped to [0, maxScroll]. With
            // maxScroll 7200, 10 pages, bottom 800 and index 3, this gives 7200*0.3 + 400 = 2560.
            int centeredScroll = (int)(maxScroll * ((float) pageIndex / pageCount) + reader.pageCache.getBottom() / 2.0F);
            return Math.max(0, Math.min(centeredScroll, maxScroll));
        }
        if (maxScroll == 0 || pageIndex == 0)
            return -scrollInitHeight;
        if (pageIndex == pageCount - 1) {
            return maxScroll - scrollInitHeight;
        }
        return -scrollInitHeight;
    }

    /**
     * Snaps scrollOffset to one end of its range once the finger is up and no fling is running;
     * otherwise it waits for the next call from computeScroll or ACTION_UP. The snap amount is fed
     * to updateScroll as one more delta.
     */
    private void finishScroll()
    {
        if (!scrollActive)
            return;
        boolean finished = scroller.isFinished();
        // Integer division happens before the float conversion, so a height of 121 gives a
        // threshold of 60.
        float halfScrollInitHeight = scrollInitHeight / 2;
        if (!dragging && finished)
        {
            float snapDelta = 0.0F;
            // A drag of more than half the band snaps toward the direction of the drag. With
            // height 120 and start -120, a drag of +80 yields a snap of 40, which brings
            // scrollDelta to 120 and the offset to 0. From start 0, a drag of -80 yields a snap of
            // -80, and the clamp lands the offset on -120.
            if (Math.abs(this.scrollDelta) > halfScrollInitHeight) {
                if (this.scrollDelta > 0)
                    snapDelta = Math.abs(scrollStart + Math.min(this.scrollDelta, scrollInitHeight));
                else if (this.scrollDelta < 0){
                    snapDelta = Math.max(this.scrollDelta, -scrollInitHeight) + this.scrollStart;
                }
            }else {
                // A short drag returns to where it started. From start -120 with a drag of +30,
                // the snap is -150, and the offset clamps back to -120.
                snapDelta = this.scrollStart - Math.max(Math.min(this.scrollDelta, scrollInitHeight), -scrollInitHeight);
            }

            updateScroll(0,snapDelta);
            scrollActive = false;
            if (scrollOffset >= 0)
                scrollOffset = 0.0F;
            if (scrollOffset <= -scrollInitHeight)
                scrollOffset = -scrollInitHeight;
        }
    }

    /**
     * Lays pages out again at the current scale and moves the scroll so that the same page, and
     * the same spot inside it, stays at the top. The horizontal centre is scaled by the same
     * ratio.
     */
    private void clampScroll()
    {
        int scrollY = getScrollY();
        int maxScrollX = (int)(getViewWidth() * this.scale);
        this.reader.resetRenderer();
        // The page index and the in-page offset must be read with the old cell height before
        // layoutPages changes getBottom(). For example, bottom 800 and scrollY 1000 give page 1 at
        // offset 200, and after a layout that makes the bottom 1600 this becomes 1600 + 200*2 =
        // 2000.
        int oldPageIndex = this.pageIndexAt(scrollY);
        float oldPageBottom = reader.pageCache.getBottom();
        int oldPageOffsetY = (int)(scrollY - oldPageBottom * oldPageIndex);

        this.reader.pageCache.layoutPages(this.getViewWidth() * this.scale, 0, this.scaledPageGap * this.scale);
        // How much the pages grew in this relayout; the old offsets are already in scaled pixels.
        float ratio = reader.pageCache.getBottom() / oldPageBottom;

        int newScrollY;
        // The horizontal centre is scaled so zoom keeps the view centred, e.g. scrollX 0, width
        // 400, ratio 2 gives 200*2 - 200 = 200.
        int newScrollX = getScrollX() + getViewWidth() / 2;

        // keep the same relative position inside the page that was on top before relayout
        newScrollY = (int)(oldPageIndex * reader.pageCache.getBottom() + oldPageOffsetY * ratio);
        // The lower bound here is 0, not -scrollInitHeight, so a relayout never leaves the view
        // inside the title band.
        newScrollY = (int)Math.max(0.0F, Math.min(newScrollY, getLastPageBottom() - getViewHeight()));

        newScrollX = (int)(newScrollX * ratio);
        newScrollX = newScrollX - getViewWidth() / 2;
        // Horizontal scroll stays within [0, width*scale - width]; at scale 1 this forces 0.
        newScrollX = Math.min(newScrollX, maxScrollX - getViewWidth());
        newScrollX = Math.max(0, newScrollX);
        this.scrollTo(newScrollX, newScrollY);
    }

    /**
     * Created once, on the first call after bgColor is set, and cached. A later setBgColor does
     * not change a paint that already exists. getBgTitlePaint follows the same rule for
     * extraColor.
     */
    private Paint getBgPaint()
    {
        if ((bgPaint == null) && (bgColor != null))
        {
            bgPaint = new Paint();
            bgPaint.setColor(bgColor);
            bgPaint.setAntiAlias(true);
            bgPaint.setFilterBitmap(true);
            bgPaint.setStyle(Paint.Style.FILL);
        }
        return bgPaint;
    }

    private Paint getBgTitlePaint()
    {
        if ((bgTitlePaint == null) && (extraColor != null))
        {
            bgTitlePaint = new Paint();
            bgTitlePaint.setColor(extraColor);
            bgTitlePaint.setAntiAlias(true);
            bgTitlePaint.setFilterBitmap(true);
            bgTitlePaint.setStyle(Paint.Style.FILL);
        }
        return bgTitlePaint;
    }

    /**
     * Returns scrollY divided by the largest scroll, capped at 1, and 0 when the content fits in
     * the view. There is no lower cap, so scrollY -60 against a maximum of 1000 gives -0.06.
     */
    private float getScrollFraction() {
        float scrollPercentage = 0.0F;
        float scrollY = getScrollY();
        float lastPageBottom = getLastPageBottom();
        float viewHeight = getViewHeight();
        float maxScroll = Math.max(0.0F, lastPageBottom - viewHeight);


        if (maxScroll == 0) {
            return 0;
        } else {
            scrollPercentage = scrollY / maxScroll;
            scrollPercentage = Math.min(scrollPercentage, 1);
            return scrollPercentage;
        }
    }

    /**
     * maxScale is the smaller of round(4096/width) and round(4096/height), limited to [1.5, 3],
     * and the current scale is then clamped into range. For example, 1080x1920 gives min(4, 2) =
     * 2.
     */
    public final void setViewSize(int width, int height)
    {
        this.maxScale = Math.max(Math.min(3.0F, Math.min(Math.round(4096.0F / width), Math.round(4096.0F / height))), 1.5F);
        viewWidth = width;
        viewHeight = height;
        scale = Math.max(minScale, Math.min(scale, maxScale));
    }

    /**
     * Stores the scroll Y and the scale under "Position" and "Scale"; a document that is not open
     * saves only Position 0.
     */
    public final void saveState(Bundle bundle)
    {
        int viewWidth = getViewWidth();
        int viewHeight = getViewHeight();
        if (! this.reader.opened)
        {
            bundle.putInt("Position" , 0);
            return;
        }else if (viewWidth > viewHeight)
        {
            // Swapping the arguments lays pages out at the portrait width, so the saved Y does not
            // depend on orientation.
            setViewSize(viewHeight ,viewWidth);
            this.clampScroll();
        }

        this.clampScroll();
        bundle.putInt("Position", getScrollY());
        bundle.putFloat("Scale", scale);
        // The position is saved in portrait coordinates; the real size is laid out again.
        if (viewWidth > viewHeight)
        {
            // The locals were read before the swap, so this puts the original landscape size back
            // and lays the pages out again.
            setViewSize(viewWidth, viewHeight);
            this.clampScroll();
        }
    }

    @Override
    public final void onPageLoaded(PageRenderer page)
    {
        // postInvalidate is used here because, unlike invalidate, it is valid off the UI thread.
        page.setState(page.isReady() ? PageState.LOADED : PageState.UNLOADED);
        postInvalidate();
    }

    public final boolean isTitleVisible()
    {
        // True only when scrolled exactly to the top of the band; with scrollInitHeight 0 this
        // means scrollY 0.
        return getScrollY() == -scrollInitHeight;
    }

    /**
     * Clamps a scroll delta to the content bounds, reports it through updateScroll and applies it.
     * x ends in [0, width*scale - width] and y ends in [-scrollInitHeight, lastPageBottom -
     * viewHeight]. For example, from scrollY 50 with y -200 and a band of 120, y becomes -170.
     * Returns false in every case.
     */
    public final boolean scrollByClamped(float x, float y, boolean fireEvent)
    {
        reader.resetRenderer();

        int scrollX = getScrollX();
        int scrollY = getScrollY();
        int maxScrollX = (int)(viewWidth * scale) - viewWidth;
        maxScrollX = Math.max(maxScrollX, 0);
        int minScrollY = -scrollInitHeight;
        int maxScrollY = (int)getLastPageBottom();
        maxScrollY -= getViewHeight();
        maxScrollY = Math.max(maxScrollY, 0);

        if ((scrollX + x) < 0.0F)
            x = (0 - scrollX);
        if ((scrollX + x) > maxScrollX)
            x = (maxScrollX - scrollX);
        // The lower bound is checked last, so when the content is shorter than the view, the band
        // limit wins.
        if ((y + scrollY) > maxScrollY)
            y = (maxScrollY - scrollY);
        if ((y + scrollY) < minScrollY)
            y = (minScrollY - scrollY);
        // updateScroll receives the absolute x but the y delta, matching its own accumulation of
        // y.
        this.updateScroll(scrollX + x, y);
        this.scrollBy((int)x, (int)y);
        this.invalidate();

        return false;
    }

    @Override
    public final boolean canLoadPage(int pageIndex)
    {
        // Used by the page loader. Only pages from the one at the top edge to the one at the
        // bottom edge pass. When the document is not open, both ends are -1, so no real page
        // passes.
        int scrollY = getScrollY();
        int minPage = pageIndexAt(scrollY);
        int maxPage = pageIndexAt(scrollY + getViewHeight());
        return (pageIndex >= minPage) && (pageIndex <= maxPage);
    }

    /**
     * Resets zoom to 1 and the gap to its default, lays the pages out, and jumps to the page.
     */
    public final void scrollToPage(int pageIndex)
    {
        inScale = false;
        scale = 1;

        scaledPageGap = defaultPageGap;
        reader.pageCache.layoutPages(this.getViewWidth() , 0, this.scaledPageGap);
        // Page 0, or any page when all content fits, goes to scrollY 0 rather than
        // -scrollInitHeight.
        if ((pageIndex <= 0) || (getViewHeight() >= getLastPageBottom()))
            scrollTo(0, 0);
        else
            scrollTo(0, scrollForPage(pageIndex));

        // A pageIndex of -1 takes the scrollTo(0, 0) branch above but is reported to the reader as
        // the last page.
        int page = (pageIndex == -1 ? pageCount - 1 : pageIndex);
        reader.postPageChange(page, pageCount);
        invalidate();
    }

    public final void resetViewSize(int width, int height)
    {
        setViewSize(width, height);
        scale = 1.0F;
        clampScroll();
        invalidate();
    }

    @Override
    public final void onPageFailed(PageRenderer page)
    {
        page.setState(PageState.LOADED);
        postInvalidate();
    }

    /**
     * True only when the laid-out content is taller than the view.
     */
    public final boolean isScrollable()
    {
        float lastPageBottom = getLastPageBottom();
        float viewHeight = getViewHeight();
        return !(lastPageBottom <= viewHeight);
    }

    @Override
    public final void onPageSkipped()
    {
        System.gc();
    }

    /**
     * Clamps page into [0, pageCount-1], keeps the horizontal scroll and does nothing when the
     * content fits in the view.
     */
    public final void scrollToPageIndex(int page)
    {
        if (!reader.opened)
            return;
        if (page <= 0)
            page = 0;
        else if (page >= pageCount - 1)
            page = pageCount - 1;
        if (!isScrollable())
            return;
        int scrollY = scrollForPage(page);
        scrollTo(getScrollX(), scrollY);
        postInvalidate();
    }

    /**
     * Called by the framework on each draw. While a fling runs it advances the scroll one step and
     * reports the per-step delta and fraction. Once the Scroller is idle and no pinch is active,
     * it tells the cache which pages are visible. Every call then tries finishScroll and posts the
     * current page.
     */
    @Override
    public final void computeScroll()
    {
        if (!reader.opened)
            return;
        if (scroller.computeScrollOffset()) {
            int minY = -scrollInitHeight;
            int currY;
            float deltaY = 0.0F;
            // The fling is started with unbounded Y limits, so this check stops it at the top of
            // the band or at the bottom of the content.
            if ((scroller.getCurrY() < minY) || ((scroller.getCurrY() + getViewHeight()) > getLastPageBottom())) {
                scroller.abortAnimation();

                minY = -scrollInitHeight;
                // When the content is shorter than the view, a downward overshoot clamps to 0. For
                // example, lastPageBottom 600 and view 800 give min(currY, -200) and then max(...,
                // 0), which is 0.
                if ((getViewHeight() > getLastPageBottom()) && (scroller.getCurrY() > 0)) {
                    minY = 0;
                }
                int clampY = Math.max(Math.min(scroller.getCurrY(), (int)(getLastPageBottom() - getViewHeight())), minY);
                scrollTo(scroller.getCurrX(), clampY);
                currY = clampY;
                // Deltas are measured from the clamped Y, so updateScroll never sees the
                // overshoot.
                deltaY = clampY - this.lastFlingY;
            } else {
                currY = scroller.getCurrY();
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                deltaY = currY - this.lastFlingY;
            }
            invalidate();
            updateScroll(scroller.getCurrX(), deltaY);

            this.lastFlingY = currY;

            this.reader.notifyScroll(this.getScrollFraction());

        }else if (!inScale) {
            // This branch runs on every idle draw, so the range update and notifyScrollEnd repeat
            // until the next scroll.
            int scrollY = getScrollY();
            // The bottom edge is capped at the content end so that a short document does not ask
            // for pages past it.
            int lastScrollY = (int)Math.min(scrollY + getViewHeight(), getLastPageBottom());
            int startPage = pageIndexAt(scrollY);
            int endPage = pageIndexAt(lastScrollY);
            if ((startPage == -1) || (endPage == -1))
                return;
            reader.pageCache.updateRange(startPage, endPage);
            reader.notifyScrollEnd(this.getScrollFraction());
        }
        // Runs even mid-fling; finishScroll itself waits until the Scroller is finished.
        finishScroll();
        int pageIndex = getCurPage();
        int page = (pageIndex == -1) ? pageCount - 1 : pageIndex;
        reader.postPageChange(page, pageCount);
    }

    /**
     * Detaches the view. reader is null afterwards, so no other method of this view may be called
     * after release.
     */
    public final void release()
    {
        removeCallbacks(pressRunnable);
        if (velocityTracker != null)
        {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        if (scroller != null)
        {
            scroller.abortAnimation();
            scroller.forceFinished(true);
        }
        scaleDetector = null;
        scaleListener = null;
        reader = null;
        cellRect = null;
    }

    /**
     * Reads the page count and lays out all pages at scale 1 before restoring a saved position and
     * zoom; without a saved position it starts at the top of the band. It stops after layout when
     * the reader reports itself finished.
     */
    public final void reloadDocument()
    {
        pageCount = reader.document.getPageCount();
        inScale = false;
        scale = 1.0F;
        reader.pageCache.initPages();
        this.reader.pageCache.layoutPages(this.getViewWidth() , 0, scaledPageGap);
        if (reader.isFinished())
            return;

        reader.opened = true;
        if ((reader.positionSet) && (reader.position > 0))
        {
            // The saved zoom is applied before clampScroll so that the relayout uses it.
            scale = reader.scale;
            int viewWidth = getViewWidth();
            int viewHeight = getViewHeight();

            // In landscape, the position is applied at portrait size, as saveState stored it.
            // Swapping back then lets clampScroll map it to the same page and offset.
            if (viewWidth > viewHeight)
            {
                setViewSize(viewHeight ,viewWidth);
                this.clampScroll();
                this.scrollTo(0, reader.position);

                // swap width and height back
                setViewSize(getViewHeight(), getViewWidth());

                this.clampScroll();
            }
            else {
                this.clampScroll();

                int scrollY = getScrollY();
                // The saved position is shifted by the band height and clamped to
                // [-scrollInitHeight, lastPageBottom - viewHeight]. For example, position 3000
                // with a band of 120 targets 2880, and a limit of 2500 cuts it to 2500.
                int dy = reader.position - scrollInitHeight;

                if (scrollY + dy + getViewHeight() > getLastPageBottom())
                {
                    dy = (int) (getLastPageBottom() - getViewHeight() - scrollY);
                }
                if (scrollY + dy < -scrollInitHeight)
                {
                    dy =  -scrollInitHeight - scrollY;
                }
                this.scrollTo(0, scrollY + dy);
            }

            reader.positionSet = false;
        }
        else
        {
            scrollTo(0, -scrollInitHeight);
        }
        // scrollOffset is reset to the bottom of its range whichever path ran.
        scrollOffset = -scrollInitHeight;
        invalidate();
        int page = getCurPage();
        int realPage = (page == -1) ? pageCount - 1 : page;
        reader.postPageChange(realPage, pageCount);
    }

    /**
     * Derives the page from the scroll fraction, not from pageIndexAt. With 10 pages, 0.35 gives
     * 3; 1.0 gives 10, which clamps to 9; and a negative fraction clamps to 0.
     */
    public final int getCurPage()
    {
        return Math.max(0, Math.min((int)(pageCount * getScrollFraction()), pageCount - 1));
    }

    /**
     * The end of the content: pageCount cells of getBottom() each, plus the bottom padding. The
     * band above page 0 is not included.
     */
    public final float getLastPageBottom()
    {
        return reader.pageCache.getBottom()  * pageCount + scrollBottomHeight;
    }

    public final int getViewHeight()
    {
        return viewHeight;
    }

    public final int getViewWidth()
    {
        return viewWidth;
    }

    @Override
    protected final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    /**
     * Draws the background rectangles in content coordinates, then each page whose cell overlaps
     * the view from pageIndexAt at the top edge to pageIndexAt at the bottom edge.
     */
    @Override
    protected final void onDraw(Canvas canvas)
    {
        if (!reader.opened)
            return;

        int scrollX = getScrollX();
        int scrollY = getScrollY();

        int firstPage = pageIndexAt(scrollY);
        int lastPage = pageIndexAt(getViewHeight() + scrollY);

        canvas.save();
        // The background spans the zoomed width and all of the content; the title paint then fills
        // the band from -scrollInitHeight to 0.
        Paint bgPaint = getBgPaint();
        if (bgPaint != null)
        {
            drawRect.top = 0;
            drawRect.left = 0;
            drawRect.right = (getWidth() * scale);
            drawRect.bottom = getLastPageBottom();
            canvas.drawRect(drawRect, bgPaint);
        }

        Paint bgTitlePaint = getBgTitlePaint();
        if ((scrollInitHeight != 0) && (bgTitlePaint != null))
        {
            drawRect.left = 0;
            drawRect.top = (-scrollInitHeight);
            drawRect.right = (getWidth() * scale);
            drawRect.bottom = 0;
            canvas.drawRect(drawRect, bgTitlePaint);
        }
        // scrollX was just read from getScrollX, so this is a pure vertical shift by scrollY.
        canvas.translate(-scrollX + getScrollX(), getScrollY());
        for (int i = firstPage; i <= lastPage; i++)
        {
            canvas.save();
            // Combined with the shift above, this places page i at i*bottom + paddingY; cellRect
            // then gives the page its size in local coordinates.
            canvas.translate(0, -(scrollY - i * reader.pageCache.getBottom() - reader.pageCache.getPaddingY()));
            cellRect.left = 0;
            cellRect.top = 0;
            cellRect.right = reader.pageCache.getWidth();
            cellRect.bottom = reader.pageCache.getHeight();
            reader.pageCache.drawPage(canvas, i, cellRect);
            canvas.restore();
        }
        canvas.restore();
        super.onDraw(canvas);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Both detectors see every event before the drag logic below. The method returns true for
     * every event once the document is open, so the view keeps the whole gesture.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent evt)
    {
        if (!reader.opened)
            return false;
        scaleDetector.onTouchEvent(evt);
        gestureDetector.onTouchEvent(evt);

        super.onTouchEvent(evt);
        int action = evt.getAction();
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(evt);

        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                // A touch that stops a running fling is not treated as a tap.
                tapCandidate = scroller.isFinished();
                postDelayed(pressRunnable, 100L);
                downX = evt.getX();
                downY = evt.getY();
                activePointerId = evt.getPointerId(0);
                multiTouch = false;
                if (!scroller.isFinished())
                {
                    scroller.abortAnimation();
                    scroller.forceFinished(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are followed only for the first pointer, and only until a second pointer
                // goes down.
                int pointerIndex = evt.findPointerIndex(activePointerId);
                if (pointerIndex == -1)
                    break;
                if (multiTouch)
                    break;
                // Any move of 10 pixels or more from the down point cancels the tap, even when it
                // is below the drag slop.
                if ((Math.abs(evt.getX() - downX) >= 10.0F) || (Math.abs(evt.getY() - downY) >= 10.0F))
                    tapCandidate = false;
                float touchY = evt.getY(pointerIndex);
                float touchX = evt.getX(pointerIndex);
                // The slop test measures distance from the down point, not from the previous
                // event.
                float dragY = downY - touchY;
                float dragX = downX - touchX;
                if (!dragging){
                    if((Math.abs(dragY) > touchSlop) || (Math.abs(dragX) > touchSlop))
                    {
                        ViewParent parent = getParent();
                        if (parent != null)
                            parent.requestDisallowInterceptTouchEvent(true);
                        removeCallbacks(pressRunnable);
                        dragging = true;
                        scrollDelta = 0;
                        scrollStart = scrollOffset;
                        scrollActive = true;
                        // Resetting the last point here makes the frame that starts the drag move
                        // zero, so the slop distance itself is not scrolled.
                        lastY = touchY;
                        lastX = touchX;
                    }
                }
                float diffY = lastY - touchY;
                float diffX = lastX - touchX;
                lastY = touchY;
                lastX = touchX;
                if (dragging) {
                    reader.notifyScrollBegin(this.getScrollFraction());
                    // Axis lock: when vertical movement dominates, horizontal movement is dropped;
                    // otherwise both are applied.
                    this.scrollByClamped(Math.abs(diffY) > Math.abs(diffX) ? 0 : diffX, diffY, true);
                }

                break;
            case MotionEvent.ACTION_UP:
                if (dragging)
                {
                    VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is in pixels per second, capped at the platform maximum.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? (int)velocityTracker.getYVelocity(this.activePointerId) : (int)velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > this.minFlingVelocity)
                    {
                        // A finger moving up has negative velocity but must increase scrollY,
                        // hence the sign flip.
                        velocity = -velocity;
                        // Flings start only at 550 px/s or more and not during a pinch. Slower
                        // releases that still pass the minimum fling velocity get neither a fling
                        // nor notifyScrollEnd.
                        if (!this.inScale && Math.abs(velocity) >= 550)
                        {
                            int maxScrollX = (int)(getViewWidth() * this.scale) - this.viewWidth;
                            maxScrollX = Math.max(maxScrollX, 0);
                            this.scroller.fling(getScrollX(), getScrollY(), 0, velocity, 0, maxScrollX, Integer.MIN_VALUE, Integer.MAX_VALUE);
                            this.lastFlingY = scroller.getStartY();
                            invalidate();
                        }
                    }
                    else {
                        reader.notifyScrollEnd(this.getScrollFraction());
                    }

                    activePointerId = -1;
                    dragging = false;
                } else if (!multiTouch && tapCandidate) {
                    // A tap is reported only when there was no drag, no second pointer and no
                    // movement of 10 pixels or more, and no fling was running at touch down.
                    reader.notifySingleTap((int)downX, (int)downY);
                }

                // The tracker is recycled at each release and obtained again on the next event.
                if (velocityTracker != null)
                {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // Snaps now when no fling was started; after a fling, computeScroll calls it again
                // once the Scroller is done.
                finishScroll();
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(pressRunnable);
                dragging = false;
                break;
            // A second pointer stops all drag handling until the next ACTION_DOWN clears
            // multiTouch.
            case MotionEvent.ACTION_POINTER_DOWN :
                removeCallbacks(pressRunnable);
                multiTouch = true;
                break;
            default:break;
        }
        return true;
    }


    public final void setBgColor(int bgColor)
    {
        this.bgColor = bgColor;
    }

    public final void setExtralColor(int extralColor)
    {
        this.extraColor = extralColor;
    }

    public final void setScrollBottomHeight(int scrollBottomHeight)
    {
        this.scrollBottomHeight = scrollBottomHeight;
    }

    public final void setScrollInitHeight(int scrollInitHeight)
    {
        this.scrollInitHeight = scrollInitHeight;
    }
}
