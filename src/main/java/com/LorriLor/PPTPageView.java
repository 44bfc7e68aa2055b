/*
 * Custom View showing one page at a time from reader.pageCache, with pinch zoom, panning inside
 * the zoomed page, and horizontal flings that turn pages. onTouchEvent feeds every event to a
 * ScaleGestureDetector whose ScaleListener changes scale, the last focus point and the scroller
 * directly, then tracks taps and drags itself: a drag pans through scrollByDelta, and a fast,
 * mostly horizontal release calls turnPage. computeScroll advances scroller animations and, once
 * idle, asks the page cache to update pages around curPage and posts the page change. viewWidth
 * and viewHeight, set by setPageSize, bound the scroll range and the layout width.
 */
package com.LorriLor;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

public final class PPTPageView extends View implements PageLoadListener {
	private final String tag = "PPTPageView";

	/**
	 * 可滚动的视图高度
	 */
	private int viewHeight = 0;
	
	/**
	 * 可滚动的视图宽度
	 */
	private int viewWidth = 0;
	
	/**
	 * Slide count, refreshed only by fitToView; turnPage, computeScroll and the fling code bound
	 * curPage with it.
	 */
	private int pageCount = 0;

	/**
	 * 指示了是否正在发生缩放绘制操作
	 */
	boolean scaling = false;

    float maxScale = 3;   // maximum zooming scale
    float minScale = 1.0f;   // minimum zooming scale
    float scale = 1.0f;   // current scaling
    /**
     * Null between gestures, so ScaleListener skips the focus shift on the first onScale call.
     */
    Float lastFocusX;   // last scale gesture focus
    Float lastFocusY;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener; // scale gesture listener
    private ScaleGestureDetector scaleDetector; // scale gesture detector

	// 单页模式下的页面偏移量
	int offsetY = 10;
	int offsetX = 0;

	/**
	 * 按当前绘制方式适应绘制区域
	 */
	public final void fitToView() {
		// 获取页大小
		pageCount = reader.document.getPageCount();
		int pageWidth = reader.document.getWidth();
		int pageHeight = reader.document.getHeight();

		// 根据绘制模式刷新滚动条位置
		int width = getViewWidth();
		int height = getViewHeight();
		// Compares aspect ratios: a page wider than the view keeps the full width and is centred
		// vertically, e.g. a 1000x500 page in a 1000x1000 view gives newHeight 500 and offsetY
		// 250; a taller page is centred horizontally instead.
		if (pageWidth / (float)pageHeight > width / (float)height) {
			float newHeight = width / (pageWidth / (float)pageHeight);
			offsetX = 0;
			offsetY = (int)((height - newHeight) / 2.0f);
		} else if (pageWidth / (float)pageHeight < width / (float)height) {
			float newWidth = height * (pageWidth / (float)pageHeight);
			offsetX = (int)((width - newWidth) / 2.0f);
			offsetY = 0;
		} else {
			offsetX = 0;
			offsetY = 0;
		}

		// Zoom is reset before layout, so the layout below receives the unscaled width and
		// offsets.
		scaling = false;
		scale = 1.0F;
		
		// 更新绘制矩阵
		reader.pageCache.layoutPages(getViewWidth() * scale, offsetX * scale, offsetY * scale);

		// Once the reader has finished, layout still happens but there is no scroll reset or
		// redraw.
		if (reader.isFinished()) return;
		scrollTo(0, 0);
		invalidate();
	}

	public final void setPageSize(int fitWinWidth, int fitWinHeight) {
		// Caps zoom so that a scaled window side stays near 4096 pixels, clamped between 1.5 and
		// 3: a 1080x1920 window gives round(3.79)=4 and round(2.13)=2, so maxScale is 2.
		float widthScale = Math.round(4096F / fitWinWidth);
		float heightScale = Math.round(4096F / fitWinHeight);
		maxScale = Math.max(Math.min(3F, Math.min(widthScale, heightScale)), 1.5F);
		viewWidth = fitWinWidth;
		viewHeight = fitWinHeight;
	}

    public final void zoomTo(int fitWinWidth, int fitWinHeight) {
    	setPageSize(fitWinWidth, fitWinHeight);

        scale = 1.0F;
        reader.resetRenderer();
        reader.pageCache.layoutPage(getViewWidth() * scale, offsetX * scale, offsetY * scale, curPage);
        // With scale at 1 the half-view added here is subtracted again below, so the target is the
        // current scroll position clamped at 0.
        int x = getScrollX() + getViewWidth() / 2;
        int y = getScrollY() + getViewHeight() / 2;
        scrollTo(Math.max(0, (int)(x * scale) - getViewWidth() / 2), Math.max(0, (int)(y * scale) - getViewHeight() / 2));
        scale = 1.0F;
        postInvalidate();
        invalidate();
    }
	
	private final int pageMin = 0;
	
	/**
	 * 每页跳跃的数量
	 */
	private final int pageStep = 1;

	@Override
	public final boolean canLoadPage(int page) {
		// Allows loading only curPage and the pages within pageStep of it, e.g. with curPage 4
		// that is pages 3, 4 and 5.
		return Math.abs(curPage - page) <= pageStep;
	}
	
	@Override
	public final void onPageLoaded(PageRenderer renderer) {
		// Marks the page LOADED if its cache matches its size, otherwise UNLOADED.
		renderer.setState(renderer.isReady() ? PageState.LOADED : PageState.UNLOADED);
		// postInvalidate can be called from any thread, unlike invalidate.
		postInvalidate();
	}
	
	@Override
	public final void onPageFailed(PageRenderer renderer) {
		// A failure marks the page LOADED too, and a redraw is posted.
		renderer.setState(PageState.LOADED);
		postInvalidate();
	}
	
	@Override
	public final void onPageSkipped() {
		System.gc();
	}

	/**
	 * 手势扫描器
	 */
	private VelocityTracker velocityTracker;
	Scroller scroller;

	private RectF pageRect;

	/**
	 * Set to 100 pixels in the constructor rather than read from ViewConfiguration; a drag starts
	 * only beyond it.
	 */
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	/**
	 * Lower bound in pixels per second; the fling test uses the larger of this and the system
	 * minimum.
	 */
	private final int flingThreshold = 300;

	/**
	 * Stops any scroll animation and frees the velocity tracker before clearing the gesture
	 * objects, the scroller, reader and pageRect.
	 */
	public final void release() {
		if(velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		if(scroller != null) {
			scroller.abortAnimation();
			scroller.forceFinished(true);
		}
		scaleDetector = null;
		scaleListener = null;
		scroller = null;
		reader = null;
		pageRect = null;
	}

	/**
	 * 用于初始化滚动器等组件
	 */
	public PPTPageView(LorriLor reader) {
		// The view's context is the reader's activity, so reader must be non-null here.
		super(reader.getActivity());
		this.reader = reader;
		scaleListener = new ScaleListener(this);
		scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
		
		// 创建滚动条
		scroller = new Scroller(getContext());
		pageRect = new RectF();
		
		// 获取甩动速度阈值
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		this.touchSlop = 100;
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * 父容器检测到滚动动画发生的时候，会调用此函数，转而调用computeScrollOffset进行进一步确认和判断
	 * 配套使用startScroll和invalidate生成动画
	 */
	@Override
	public final void computeScroll() {
		if (!reader.opened) return;
		if (scroller.computeScrollOffset()) { // 需要更新当前滚动条位置
			int newScrollX, newScrollY;
			// 判断新的滚动条是否越界。当新的滚动条位置越界时，直接重定位滚动条到合适位置。
			if (scroller.getCurrY() < 0 || scroller.getCurrY() + getViewHeight() > (int)(getViewHeight() * scale)) {
				// 页面越界，强行重定位滚动条。
				scroller.abortAnimation();
				newScrollX = scroller.getCurrX();
				// Clamps Y to between 0 and viewHeight*scale - viewHeight, e.g. viewHeight 1000 at
				// scale 1.5 allows 0 to 500, so a fling reaching 620 stops at 500; X is not
				// clamped.
				newScrollY = Math.max(Math.min(scroller.getCurrY(), (int)(getViewHeight() * scale) - getViewHeight()), 0);
			} else {
				// 位置正常，记录新的滚动条位置。
				newScrollX = scroller.getCurrX();
				newScrollY = scroller.getCurrY();
			}
			scrollTo(newScrollX, newScrollY);
			invalidate();
		} else {
			// The framework calls computeScroll on every draw, so while idle and not pinching this
			// refresh and page report repeat with each redraw, and only for an in-range curPage.
			if (scaling) return;
			if (curPage < 0 || curPage > pageCount - 1) return;
			reader.pageCache.updateAround(curPage, true);
			reader.postPageChange(curPage == -1 ? pageCount - 1 : curPage, pageCount);
		}
	}

	/**
	 * 执行scrollView实际的绘图事件
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		// 处理打开错误的情况
		if (!reader.opened) return;

	    // x ends as scrollX minus paddingX, so the translate below comes to (paddingX, paddingY);
	    // the framework has already applied the view's own scroll to the canvas.
	    float x = getScrollX(), y = getScrollY();
	    x -= reader.pageCache.getPaddingX();
	    y -= reader.pageCache.getPaddingY();
	    canvas.save();
	    canvas.translate(-x + getScrollX(), -y + getScrollY());
	    // Scaling after the translate leaves the padding unscaled while the page rect and its
	    // contents are scaled.
	    canvas.scale(scale, scale);
	    pageRect.left = 0;
	    pageRect.top = 0;
	    pageRect.right = reader.pageCache.getWidth();
	    pageRect.bottom = reader.pageCache.getHeight();
	    reader.pageCache.drawPage(canvas, curPage, pageRect);
	    canvas.restore();

		// 交给父窗口绘制（渲染）
		super.onDraw(canvas);
	}

	/**
	 * 内置手势识别器，用于实现手势操作
	 */
    @Override
	public final boolean onTouchEvent(MotionEvent event) {
    	if (!reader.opened) return false;
        if (scaleDetector == null) return false;
        
        // The scale detector and the base View both see every event before the drag handling
        // below.
        scaleDetector.onTouchEvent(event);
        super.onTouchEvent(event);

        final int action = event.getAction();
        // The tracker is created lazily for each gesture and recycled on ACTION_UP.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch(action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // A tap is possible only if no scroll animation was running at touch-down; the
                // touch also schedules flingStopper for 100 ms later to halt a running fling,
                // unless a drag or a second finger removes it first.
                tapPending = scroller.isFinished();
                postDelayed(flingStopper, 100);
                downX = (int) event.getX();
                downY = (int) event.getY();
                activePointerId = event.getPointerId(0);
                multiTouch = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    // 找不到获取焦点的手指按压记录，抛弃事件并等待找到有效的滑动点。
                    break;
                }
                // After a second finger goes down, moves are left to the scale detector until the
                // next ACTION_DOWN.
                if (multiTouch) {
                    break;
                }

                // confirm the pending tap is a real tap
                float tapRangeX = Math.abs(event.getX() - downX);
                float tapRangeY = Math.abs(event.getY() - downY);
                // Moving 10 pixels or more on either axis from the down point cancels the tap.
                if (tapRangeX >= 10 || tapRangeY >= 10) {
                    tapPending = false;
                }

                // Calculate the distance moved
                final int y = (int) event.getY(pointerIndex);
                final int x = (int) event.getX(pointerIndex);
                final int yDiff = downY - y;
                final int xDiff = downX - x;

                // Only scroll after a threshold has been crossed.
                if (!dragging) {
                    // A drag begins only after moving more than touchSlop from the down point; the
                    // parent is then told not to intercept, and the pending fling stop is removed.
                    if (Math.abs(yDiff) > touchSlop || Math.abs(xDiff) > touchSlop) {
                        ViewParent parent = getParent();
                        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                        removeCallbacks(flingStopper);
                        dragging = true;
                    }
                }

                // Scroll using the latest diff
                int deltaX = lastX - x;
                int deltaY = lastY - y;

                // Track the last position
                lastY = y;
                lastX = x;

                if (dragging) scrollByDelta(deltaX, deltaY);
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger removes the pending fling stop and stops both panning and the
                // tap for the rest of this gesture.
                removeCallbacks(flingStopper);
                multiTouch = true;
            } break;
                
            case MotionEvent.ACTION_CANCEL: {
                removeCallbacks(flingStopper);
                // Cancel ends the drag without a page turn or a tap.
                dragging = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    // 计算初速度，其单位是像素每秒
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is in pixels per second, capped at maxFlingVelocity; only the X
                    // component is used.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // The per-pointer overload exists only on API levels after ECLAIR_MR1, so
                    // older releases read the primary pointer's velocity.
                    final int initialVelocity = (int) (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1
                            ? velocityTracker.getXVelocity(activePointerId)
                            : velocityTracker.getXVelocity());

                    // 滑动速度超过阈值时判断是否翻页
                    if (Math.abs(initialVelocity) > Math.max(minFlingVelocity, flingThreshold)) {
                        // 拖拽方向与水平方向的夹角小于60度时才翻页
                    	float travelY = Math.abs(downY - lastY);
                    	float distance = (float)Math.sqrt((downX - lastX) * (downX - lastX) + (downY - lastY) * (downY - lastY));
                        // travelY/distance is the sine of the angle from horizontal, compared with
                        // sin 60° ≈ 0.866; e.g. a drag of 100 across and 50 down gives 50/111.8 =
                        // 0.447, so it counts, and a distance of 0 is skipped to avoid dividing by
                        // zero.
                        if (distance != 0.0F && travelY / distance < Math.sin(Math.PI / 3.0D)) {
                            // Negating makes a leftward swipe positive, which moves forward, and a
                            // rightward swipe moves back; a turn also needs at least 550 and no
                            // pinch, and at the first or last page no turn happens, though
                            // notifyScrollBegin and invalidate still run.
                            int velocity = -initialVelocity;
                            if (!scaling && Math.abs(velocity) >= 550) {
                                if (velocity > 0 && curPage < pageCount - 1) {
                                    turnPage(0);
                                } else if (velocity < 0 && curPage > 0) {
                                    turnPage(1);
                                }
                                reader.notifyScrollBegin(0.0F);
                                invalidate();
                            }
                        }
                    }
                    activePointerId = -1;
                    dragging = false;
                } else {
                    // A release that never became a drag reports a single tap at the down point,
                    // if only one finger was used and the tap was not cancelled.
                    if (!multiTouch && tapPending) {
                        reader.notifySingleTap(downX, downY);
                    }
                }
                if (velocityTracker != null) {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
        }

        return true;
    }

	/**
	 * 调整给定的滚动条滚动偏移量，使之不会将视图拉出可显示区域
	 */
	public final boolean scrollByDelta(float dx, float dy) {
		// Safety margins
		final int curX = getScrollX();
		final int curY = getScrollY();

		// Math.max keeps the range from going negative; e.g. viewWidth 1000 at scale 2 gives maxX
		// 1000, so with curX 900 a dx of 300 is trimmed to 100.
		final int maxX = (Math.max((int)(viewWidth * scale), viewWidth) - viewWidth);
		final int maxY = (Math.max((int)(viewHeight * scale), viewHeight) - viewHeight);

		// 检查滚动条滚动范围是否越界，如果可以则微调。
		int newDeltaX = (int)dx, newDeltaY = (int)dy;
		if (curX + newDeltaX < 0) { // 检查左边界
			newDeltaX = -curX;
		}
		if (curX + newDeltaX > maxX) { // 检查右边界
			newDeltaX = maxX - curX;
		}
		if (curY + newDeltaY < 0) {
			newDeltaY = 0 - curY;
		}
		if (curY + newDeltaY > maxY) {
			newDeltaY = maxY - curY;
		}

		// More than 250 ms after the previous call, the offset is animated with startScroll from
		// the current position; sooner than that it is applied at once.
		final long delta = AnimationUtils.currentAnimationTimeMillis() - lastScrollTime;
		if (delta > 250) {
			scroller.startScroll(getScrollX(), getScrollY(), newDeltaX, newDeltaY);
			invalidate();
		} else {
			// the user has panned since the last swipe, start at the new position rather than
			// jumping back to the old position
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
			scrollBy(newDeltaX, newDeltaY);
		}
		lastScrollTime = AnimationUtils.currentAnimationTimeMillis();
		invalidate();

		return false;
	}

	private int downX, downY;

	private boolean dragging = false;

	private int lastX, lastY;

	private int activePointerId = -1;

	private long lastScrollTime;

	/**
	 * Posted on touch-down and removed when a drag or a second finger starts, so a plain touch
	 * stops an ongoing fling after 100 ms.
	 */
	private Runnable flingStopper = new FlingStopper(this);

	private boolean multiTouch = false;
	private boolean tapPending = false;

	/**
	 * Zero-based index of the shown page; only turnPage and setCurPage change it.
	 */
	int curPage;

	LorriLor reader;

	// direction 0 翻到下一页，其他值翻到上一页
	private void turnPage(int direction) {
		// A zoomed page is laid out again at scale 1 before moving, and scrolling returns to the
		// origin.
		if (scale != 1.0F) {
			reader.pageCache.layoutPage(getViewWidth(), offsetX, offsetY, curPage);
		}
		scale = 1.0F;
		scrollTo(0, 0);
		if (direction == 0) {
			curPage++;
			reader.pageCache.updateAround(curPage, true);
		} else {
			curPage--;
			reader.pageCache.updateAround(curPage, false);
		}
		reader.postPageChange(curPage == -1 ? pageCount - 1 : curPage, pageCount);
	}

	public final int getCurPage() {
		return curPage;
	}
	
	public final void setCurPage(int page) {
		curPage = page;
	}
	
	public final int getViewHeight() {
		return viewHeight;
	}
	
	public final int getViewWidth() {
		return viewWidth;
	}
}
