/*
 * Shows the document's pages as a vertical strip of equal slots, each the scaled page height plus
 * a 10 px gap, with a header band of scrollInitHeight above page 0 (negative scrollY) and
 * scrollBottomHeight of extra room below the last page. Touches go to scale and gesture detectors
 * and to a manual drag path that calls scrollByDelta, and then to a Scroller fling that
 * computeScroll advances. Once no fling is running, computeScroll asks the document to render the
 * visible pages, and onPageRendered redraws when a visible page is done. Editing is a state held
 * in editMode (idle, cursor, selection). startEditingInView or handleTouchDown picks currentIndex
 * and a text box, startCursorMode opens the input session, and handle drags call selectRange on
 * the current slide. Paths are kept in slide units and converted by toScreenPath, and results go
 * to editorListener until release() clears it.
 */
package com.quaviza.slide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Scroller;
import com.quaviza.engine.DisplayConfig;
import com.quaviza.drawing.PageNode;
import com.quaviza.input.ime.EditInputConnection;
import com.quaviza.input.ime.ImeHelper;
import com.quaviza.input.ime.TextEditHost;
import com.quaviza.model.slide.Slide;

/**
 * 用于显示页面和接收用户交互的视图
 */
public final class SlideEditView extends View implements TextEditHost, TextInputListener {
    /**
     * Both colors stay null until their setters run; while null, the matching lazy paint getter
     * returns null and onDraw skips that fill.
     */
    private Integer bgColor = null;
    private Integer extraColor = null;
    /**
     * Built once, on the first draw after setBgColor; the cached paint keeps the color it was
     * built with.
     */
    private Paint bgPaint = null; // 背景颜色
    private Paint whitePaint = null;
    private Paint bgTitlePaint = null; // 顶部背景颜色
    /**
     * Set only in restoreState from document.getPageCount(); until then getLastPageBottom is just
     * scrollBottomHeight and pageAt returns -1.
     */
    private int pageCount = 0; // 页面数目
    /**
     * 滚动位置
     */
    Scroller scroller;
    /**
     * Height of the header band: scrollY may go down to -scrollInitHeight, and the header offset
     * sent to the listener stays in [-scrollInitHeight, 0].
     */
    private int scrollInitHeight = 0;
    /**
     * Extra space added under the last page in getLastPageBottom, so the last page can scroll
     * above the bottom edge.
     */
    private int scrollBottomHeight = 0;
    /**
     * Header offset last sent to the listener; clampScroll keeps it in [-scrollInitHeight, 0].
     */
    private float scrollOffset = 0.0F;
    /**
     * Sum of scroll steps since the drag began; being an int, each += truncates toward zero.
     */
    private int dragDistance = 0;
    /**
     * Copy of scrollOffset taken when a drag starts, the base that notifyScrollChanged and
     * settleScroll add dragDistance to.
     */
    private float dragStartOffset = 0;
    private float lastX, lastY;
    // 惯性滚动上一帧的位置
    private float lastFlingY = 0.0F;
    /**
     * 页面大小
     */
    private int viewWidth = 0; // 用于显示页面的槽的大小
    /**
     * Layout size comes only from setPageSize, not from onSizeChanged; every slot, page and scroll
     * limit is computed from these two values.
     */
    private int viewHeight = 0; // 用于显示页面的槽的大小
    /**
     * Supplies the Context and the dp-to-px conversion for the text box stroke.
     */
    private DisplayConfig displayConfig;
    /**
     * 缩放比
     */
    float minScale = 1.0F; // 用于文档缩放的比例的最小值
    /**
     * Recomputed by setPageSize from the view size.
     */
    float maxScale = 3.0F; // 用于文档缩放的比例的最大值
    /**
     * Multiplies every slot height and page width; restoreState clamps it into [minScale,
     * maxScale].
     */
    float zoomScale = 1.0F; // 用于文档缩放的比例
    private ScaleGestureDetector scaleDetector;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    /**
     * Stored as whole pixels, since ACTION_DOWN casts the coordinates to int.
     */
    float downX, downY;
    /**
     * touchSlop is a fixed 100 px, while the fling limits come from ViewConfiguration.
     */
    private int touchSlop, minFlingVelocity, maxFlingVelocity;
    /**
     * True only if a down arrives while no fling is running; cleared once the finger moves 10 px
     * on either axis.
     */
    private boolean tapCandidate = false;
    private boolean dragging = false;
    /**
     * -1 when no pointer is tracked; reset after each drag's ACTION_UP.
     */
    private int activePointerId = -1;
    private VelocityTracker velocityTracker;
    /**
     * Set by a second pointer and cleared only at the next ACTION_DOWN; while set, moves are
     * ignored and no tap fires.
     */
    private boolean multiTouch = false;
    private GestureDetector gestureDetector = null;
    private GestureDetector.SimpleOnGestureListener gestureListener = null;
    /**
     * Runs the frame, cursor and selection tasks on the main thread; release() drops all of them.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reused by onDraw on every frame, so drawing allocates no rectangles.
     */
    private RectF pageRect = new RectF();
    private RectF backgroundRect = new RectF();
    /**
     * 编辑窗口
     */
    // 暂停时不刷新页面
    boolean paused = false;
    // 文档
    PageDocument document;
    // 选区路径
    private Path selectionPath;
    /**
     * Fill color for selectionPath in onDraw; replaced through setSelectBgColor.
     */
    private int selectColor = 0x4C4C9AFA;
    Float focusX, focusY;
    /**
     * Selection anchor in view coordinates; its readers add the scroll back and subtract
     * getPageTop to get page-local coordinates.
     */
    PointF cursorPoint = new PointF();
    // 当前点击页的索引
    int currentIndex = -1;
    // 页面坐标到视图坐标的变换
    private Matrix matrix = new Matrix();
    private SelectionHandle startHandle = null;
    private SelectionHandle endHandle = null;
    /**
     * Shared output of toScreenPath: each call overwrites it, so a result must be used before the
     * next call.
     */
    private Path transformedPath;
    /**
     * Set by updateTextBoxBounds; scrollByDelta cancels editing once the text box center is
     * farther than this from scrollY.
     */
    private float scrollThreshold = 0.0F;
    private Paint strokePaint = new Paint();
    /**
     * True from the start of a drag until settleScroll finishes; notifyScrollChanged does nothing
     * while it is false.
     */
    private boolean scrolling = false;
    // 正在编辑的矩形区域
    Path textBoxPath, cursorPath;
    /**
     * textBoxBounds is in content coordinates, with the page top included, and is used for hit
     * tests and to clamp handle drags.
     */
    RectF textBoxBounds, selectionBounds;
    /**
     * Posted again each time a page render tagged with Integer 1 completes.
     */
    private Runnable selectionTask;
    SelectionRenderer selectionRenderer;
    int editMode = EditMode.IDLE_MODE; // 当前编辑窗状态标记
    /**
     * Created on the first cursor-mode draw.
     */
    private Paint cursorPaint;
    // 光标变动(编辑同步)
    private Runnable cursorTask;
    /**
     * Posted at 16 ms by scheduleFrame and at 500 ms by onDraw while in cursor mode.
     */
    private Runnable frameTask;
    /**
     * Start of the 800 ms cursor blink period; setSearchText also resets it.
     */
    private long lastEditTime;
    // setCursorPoint后记录的页索引
    private int lastIndex = -1;
    /**
     * Handle chosen at ACTION_DOWN in selection mode; only this handle follows later moves.
     */
    private SelectionHandle activeHandle = null;
    private int highlightColor = 0xFF33B5E5; // 高亮颜色
    // 输入法
    private View.OnKeyListener keyListener = null;
    /**
     * Created once, with viewHeight as it was at that time.
     */
    private ImeHelper imeHelper = null;
    // 编辑回调
    EditorCallback editorListener;
    private String searchText = "";

    /**
     * Builds the paths, tasks and detectors; the view size stays 0 until setPageSize and pageCount
     * stays 0 until restoreState.
     */
    public SlideEditView(DisplayConfig display, PageDocument doc, EditorCallback listener) {
        super(display.getContext());
        selectionPath = new Path();
        textBoxPath = new Path();
        textBoxBounds = new RectF();
        transformedPath = new Path();
        cursorPath = new Path();
        selectionBounds = new RectF();
        selectionTask = new SelectionTask(this);
        selectionRenderer = new SelectionRenderer(this);
        cursorTask = new CursorBlinkTask(this);
        frameTask = new FrameTask(this);
        displayConfig = display;
        document = doc;
        editorListener = listener;
        startHandle = new SelectionHandle();
        endHandle = new SelectionHandle();
        scaleListener = new ScaleListener(this);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        gestureListener = new GestureListener(this);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        scroller = new Scroller(getContext());
        ViewConfiguration vcfg = ViewConfiguration.get(getContext());
        touchSlop = 100;
        minFlingVelocity = vcfg.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vcfg.getScaledMaximumFlingVelocity();
    }

    /**
     * Gives the scrollY that shows a page, the inverse of pageAtRounded; with everything fitting
     * in view, or for page 0, it returns the header top.
     */
    private int scrollOffsetForPage(int page) {
        int result = 0;
        // Largest scrollY that keeps the last page bottom at the view bottom; 0 when the whole
        // strip fits.
        int bottom = Math.max((int) (getLastPageBottom() - getViewHeight()), 0);
        if (bottom == 0 || page == 0) {
            result = -scrollInitHeight;
        } else if (page == pageCount - 1) {
            result = bottom - scrollInitHeight;

        } else {
            // Worked example: slot 760, zoom 1, 5 pages, view height 1500 gives bottom 3800-1500 =
            // 2300; page 2 uses factor 1500/5 = 300, so 2*(760-300) = 920, inside [0, 2300].
            float viewOffsetFactor = getLastPageBottom() > getViewHeight() ? getViewHeight() / (float) pageCount : 0;
            result = Math.max(0, Math.min((int) (page * (getPageAndSpaceHeight() * zoomScale - viewOffsetFactor)), bottom));
        }

        return result;
    }

    /**
     * Floor division by the scaled slot, clamped into [0, pageCount-1]: y = 1600 with slot 760
     * gives page 2, and any header y < 0 gives page 0. With pageCount 0 the result is -1.
     */
    private int pageAt(float yOffset) {
        int retval = (int) Math.floor(yOffset / (getPageAndSpaceHeight() * zoomScale));
        return Math.min(pageCount - 1, Math.max(0, retval));
    }

    /**
     * 打开键盘
     */
    private void openInputSession(boolean cursorMode) {
        // The listener is created before the editable check, which also ends the loop with
        // startCursorMode: once it exists, startCursorMode calls setCursorPoint instead of calling
        // back here.
        if (keyListener == null) keyListener = new KeyHandler(this);
        // 编辑区域不存在
        if (!hasEditableSlide()) return;
        // Built once and reused; later calls only start it again.
        if (imeHelper == null) {
            imeHelper = new ImeHelper(this, viewHeight);
            imeHelper.setCallback(new ImeCallback(this));
        }
        imeHelper.start();
        // 打开键盘
        showSoftKeyboard();
        // 进入光标模式
        startCursorMode();
        // The key listener is attached last, after the keyboard is shown and the view is in cursor
        // mode.
        setOnKeyListener(keyListener);
    }

    /**
     * 页面高度加页间距
     */
    private float getPageAndSpaceHeight() {
        // Unscaled slot height; callers multiply by zoomScale. Example: view width 1000 and a
        // 1000x750 page give 750 + 10 = 760. Float division, so a zero page width gives an
        // infinite result, not an exception.
        float docWidth = document.getPageWidth();
        float docHeight = document.getPageHeight();
        return getViewWidth() * docHeight / docWidth + getSpaceHeight();
    }

    /**
     * 最后一页的下边界(包括缩放)
     */
    final float getLastPageBottom() {
        // Example: 5 pages of slot 760 at zoom 1 with a 40 px bottom area gives 3840.
        return pageCount * getPageAndSpaceHeight() * zoomScale + scrollBottomHeight;
    }

    /**
     * 查找页码(四舍五入)
     */
    private int pageAtRounded(float yOffset) {
        // Uses the same per-page reduction as scrollOffsetForPage, so it recovers that page:
        // 920/(760-300) = 2. With no scroll range the factor is 0, and 920/760 rounds to 1.
        float viewOffsetFactor = getLastPageBottom() > getViewHeight() ? getViewHeight() / (float) pageCount : 0;
        int retval = Math.round(yOffset / (getPageAndSpaceHeight() * zoomScale - viewOffsetFactor));
        return Math.min(pageCount - 1, Math.max(0, retval));
    }

    /**
     * 滚动比(0~1)
     */
    private float getScrollBarRatio() {
        // Returns -1 when the scroll range is under 1 px; otherwise scrollY over the range,
        // clamped, so the header gives 0 and scrollY 1150 over 2300 gives 0.5.
        float currentY = getScrollY();
        float maxScrollY = (getLastPageBottom() - getViewHeight());
        if (maxScrollY < 1.0f) return -1.0f;
        float ratio = currentY / maxScrollY;
        if (ratio < 0.0f) ratio = 0.0f;
        if (ratio > 1.0f) ratio = 1.0f;
        return ratio;
    }

    private float getSpaceHeight() {
        // 页间距
        return 10;
    }

    /**
     * 滚动位置超出底部时回退到底部
     */
    static void limitScrollToBottom(SlideEditView view) {
        // Pulls scrollY back after the content gets shorter, for example a zoom-out: scrollY 3000
        // with a maximum of 2300 scrolls by -700.
        int scrollY = view.getScrollY();
        int max = Math.max((int) (view.getLastPageBottom() - view.getViewHeight()), 0);
        if (scrollY > max) {
            view.scrollBy(0, max - scrollY);
        }
    }

    /**
     * Tracks the header while a drag or fling is in progress. The header offset is the drag start
     * plus the total step, clamped: with a 200 px header, a start of -200 and 50 px of steps it
     * reports -150.
     */
    private void notifyScrollChanged(float x, final float deltaY) {
        if (!scrolling) return;
        if (deltaY == 0.0f) return;

        dragDistance += deltaY;

        float headerOffset = Math.min(Math.max(dragStartOffset + dragDistance, -scrollInitHeight), 0);
        Bundle bundle = new Bundle();
        bundle.putFloat("touch_x", x);
        bundle.putFloat("touch_y", headerOffset);
        bundle.putFloat("touch_ratio", getScrollBarRatio());
        editorListener.onScrollOffsetChanged(bundle);
        // Stored only after the listener has the new offset; clampScroll trims it once settling
        // ends.
        scrollOffset = headerOffset;
    }

    /**
     * Null until setBgColor; onDraw skips the background fill then, and passes this same paint
     * (possibly null) to drawBitmap.
     */
    private Paint getBgPaint() {
        if (bgPaint == null && bgColor != null) {
            bgPaint = new Paint();
            bgPaint.setColor(bgColor);
            bgPaint.setAntiAlias(true);
            bgPaint.setFilterBitmap(true);
            bgPaint.setDither(true);
            bgPaint.setStyle(Paint.Style.FILL);
        }

        return bgPaint;
    }

    /**
     * 顶部背景
     */
    private Paint getBgTitlePaint() {
        // Null until setExtralColor, and then onDraw draws no header band.
        if (bgTitlePaint == null && extraColor != null) {
            bgTitlePaint = new Paint();
            bgTitlePaint.setColor(extraColor);
            bgTitlePaint.setAntiAlias(true);
            bgTitlePaint.setFilterBitmap(true);
            bgTitlePaint.setStyle(Paint.Style.FILL);
        }

        return bgTitlePaint;
    }

    /**
     * Searches the pages in view, top to bottom, for an editable node, scrolls that node fully
     * into view and enters cursor mode. Example: slot 760, header 200, scrollY -200 and height
     * 1500 give top 0 and bottom 1500, so firstPage 0 and endPage 1490/760+1 = 2.
     */
    private boolean startEditingInView() {
        float slotHeight = getPageAndSpaceHeight() * zoomScale;
        // Adds the header height so that scrollY at the header top maps to 0.
        int top = getScrollY() + scrollInitHeight;
        int bottom = getViewHeight() + top;
        int slotHeightInt = (int) slotHeight;
        // The visible page range is found with the truncated slot height. The bottom is pulled up
        // 10 px so a bare page gap does not count as a page; the range ends after the last page in
        // view and is capped at pageCount.
        int firstPage = top / slotHeightInt;
        int endPage = (bottom - 10) / slotHeightInt + 1;
        endPage = (endPage < pageCount) ? endPage : pageCount;// 查找范围的页索引上限

        boolean found = false;
        // Leaves the previous box's edit state and redraws its page before the search moves
        // currentIndex.
        if (isCursorMode()) {
            getCurrentSlide().setEditState(1);
            redrawPageWith(currentIndex, null);
        }
        for (int i = firstPage; i < endPage; ++i) {
            PageItem item = document.getPage(i);
            Slide slide = item == null ? null : item.slide;
            if (slide != null) {
                textBoxPath.reset();
                float pageOffset = i * slotHeight;
                // The window and the page offset are passed unscaled in view pixels, together with
                // zoomScale, for the slide to compare against.
                PageNode node = slide.findEditableNode(top, bottom, zoomScale, pageOffset);
                if (node != null) {
                    currentIndex = i;
                    // The outline is copied before the node is moved away, so textBoxPath keeps
                    // the node's real position.
                    node.getOutline(textBoxPath);
                    // 隐藏
                    node.moveTo(-100, -100);
                    float nodeTop = node.frame.top * zoomScale + pageOffset;
                    float nodeBottom = (node.frame.top + node.frame.height()) * zoomScale + pageOffset;
                    // Top is checked first; a node taller than the window gets both scrolls, and
                    // the second leaves its bottom edge in view.
                    if (nodeTop < top) {
                        scrollByDelta(0.0f, nodeTop - top, false);
                    }
                    if (nodeBottom > bottom) {
                        scrollByDelta(0.0f, nodeBottom - bottom, false);
                    }
                    if (!textBoxPath.isEmpty()) updateTextBoxBounds();
                    found = true;
                    break;
                }
            }
        }

        // Only a found node sets up a cursor path and cursor mode; otherwise the user gets a toast
        // and the result is false.
        if (found) {
            cursorPath.reset();
            Slide slide = getCurrentSlide();
            slide.getCursorPath(cursorPath);
            startCursorMode();
        } else {
            editorListener.showToast("当前屏幕内没有可编辑的内容");
        }

        return found;
    }

    /**
     * Lazy opaque fill drawn under every visible page, so a page whose bitmap is missing still
     * shows as a blank page.
     */
    private Paint getWhitePaint() {
        if (whitePaint == null) {
            whitePaint = new Paint();
            whitePaint.setColor(Color.WHITE);
            whitePaint.setAntiAlias(true);
            whitePaint.setStyle(Paint.Style.FILL);
        }

        return whitePaint;
    }

    /**
     * 将顶部偏移限制在[-scrollInitHeight, 0]内
     */
    private void clampScroll() {
        if (scrollOffset >= 0.0F) {
            scrollOffset = 0.0F;
        }
        if (scrollOffset <= -scrollInitHeight) {
            scrollOffset = -scrollInitHeight;
        }
    }

    /**
     * Runs only after the finger is up and no fling is running; it snaps the header. The offset is
     * fed to notifyScrollChanged as one more step, so it must run before scrolling is cleared.
     */
    private void settleScroll() {
        if (!scrolling) return;

        final boolean finished = scroller.isFinished();
        // Integer division: a 201 px header gives 100.
        float dragFlipDistance = scrollInitHeight / 2;

        if (!dragging && finished) {
            float offset = 0.0F;

            // Example with a 200 px header and a start of -200: a total of +150 is past 100, so
            // the step is |-200+150| = 50, the total becomes 200 and the header opens to 0.
            if (Math.abs(dragDistance) > dragFlipDistance) {
                if (dragDistance > 0) {
                    offset = Math.abs(dragStartOffset + Math.min(dragDistance, scrollInitHeight));
                } else if (dragDistance < 0) {
                    offset = dragStartOffset + Math.max(dragDistance, -scrollInitHeight);
                }
            } else {
                // Example: a total of +60 stays under 100, so the step is -200-60 = -260, the
                // total becomes -200 and the header returns to -200. A step of 0 is dropped by
                // notifyScrollChanged.
                offset = dragStartOffset - Math.max(Math.min(dragDistance, scrollInitHeight), -scrollInitHeight);
            }

            notifyScrollChanged(0, offset);
            scrolling = false;
            clampScroll();
        }
    }

    private boolean isSelectionEnabled() {
        // Both feature flags read false once release() has cleared the listener.
        return editorListener != null && editorListener.selectionEnabled;
    }

    private boolean isTextEditingEnabled() {
        return editorListener != null && editorListener.textEditEnabled;
    }

    private boolean isSelectionMode() {
        return editMode == EditMode.SELECTION_MODE;
    }

    /**
     * Reports the selection box in view coordinates: toScreenPath gives content coordinates, so
     * scrollY is subtracted from the top and the bottom. Nothing is sent while the selection is
     * empty.
     */
    private void notifySelectionBounds() {
        if (getCurrentSlide() == null) return;
        if (selectionPath.isEmpty()) return;
        String text = getCurrentSlide().getSelectedText();
        toScreenPath(selectionPath).computeBounds(selectionBounds, true);
        selectionBounds.top -= getScrollY();
        selectionBounds.bottom -= getScrollY();
        editorListener.onSelectionChanged(selectionBounds, text, hasEditableSlide(), false);
    }

    /**
     * Makes the view focusable and focused first, since the input method only serves the focused
     * view; any exception from the manager is dropped, and the result is always true.
     */
    private boolean showSoftKeyboard() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        if (!hasFocus()) requestFocus();

        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.showSoftInput(this, 0, null);
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * Scales slide units to page pixels and then shifts by the page top, giving content
     * coordinates with the scroll not removed. With no current slide it returns whatever the
     * shared path last held.
     */
    final Path toScreenPath(Path path) {
        if (getCurrentSlide() == null) return transformedPath;
        transformedPath.reset();
        matrix.reset();
        matrix.postScale(getCurrentSlide().scaleForWidth(getPageWidth()),
                getCurrentSlide().scaleForHeight(getPageHeight()));
        matrix.postTranslate(0, getPageTop());
        transformedPath.addPath(path, matrix);

        return transformedPath;
    }

    @Override
    public final void clearSelection() {
        if (getCurrentSlide() != null) {
            // 移除高亮
            getCurrentSlide().highlight("", true);
            // A frame is scheduled instead of drawing at once, so several clears close together
            // give one redraw.
            if (editorListener != null) editorListener.onHighlightChanged(true,
                    true);
            scheduleFrame();
        }
    }

    /**
     * 拖动选区控制点时更新选区
     */
    final void moveSelectionHandle(float x, float y, boolean isDown) {
        // Needs at least one of selection or text editing to be enabled.
        if (!isSelectionEnabled() && !isTextEditingEnabled()) return;
        // The touch comes in view coordinates; adding the scroll gives content coordinates.
        x = x + getScrollX();
        y = y + getScrollY();

        if (getCurrentSlide() == null) return;

        // While the slide is being edited the drag places the cursor instead of growing a
        // selection.
        if (getCurrentSlide().isEditing()) {
            if (isEditable()) startCursorMode();
            postInvalidate();
            return;
        }

        int pageWidth = getPageWidth();
        int pageHeight = getPageHeight();

        // The anchor is kept in view coordinates, so the scroll is added back and the page top is
        // subtracted to get page-local y.
        float x1 = cursorPoint.x + getScrollX();
        float y1 = cursorPoint.y + getScrollY() - getPageTop();

        float y2 = y - getPageTop();
        getCurrentSlide().selectRange(selectionPath, pageWidth, pageHeight, x1, y1, x, y2);
        if (!selectionPath.isEmpty()) {
            // Only a down event switches to selection mode; moves during a drag keep the current
            // mode.
            if (isDown) editMode = EditMode.SELECTION_MODE;
            invalidate();
        }
    }

    /**
     * True only at the exact header top, scrollY == -scrollInitHeight.
     */
    public final boolean isAtTop() {
        return getScrollY() == -scrollInitHeight;
    }

    /**
     * Returns true only for a touch inside the current text box while in cursor mode, which moves
     * the cursor. Other touches look for a text box under the point, and a touch outside the box
     * first leaves cursor editing with redraw tag 1, which posts selectionTask when that page is
     * rendered.
     */
    final boolean handleTouchDown(float viewX, float viewY) {
        boolean inEdit = false;
        boolean selectionEnabled = isSelectionEnabled();
        boolean editEnabled = isTextEditingEnabled();
        if (!selectionEnabled && !editEnabled) return false;

        float x = getScrollX() + viewX;
        float y = getScrollY() + viewY;

        if (isPointInTextBox(x, y)) {
            if (isCursorMode()) {
                setCursorPoint(true);
                inEdit = true;
            } else {
                // 进入编辑模式后，更新移动光标点
                moveCursor(x, y);
            }
            postInvalidate();
        } else {
            if (!textBoxPath.isEmpty() && isCursorMode()) {
                getCurrentSlide().setEditState(1);
                redrawPageWith(currentIndex, 1);
            }
            // 进入编辑模式后，更新移动光标点
            moveCursor(x, y);
        }
        return inEdit;
    }

    final boolean redrawPage(int page) {
        return redrawPageWith(page, null);
    }

    /**
     * Invalidates the visible page range, clamped at the last page bottom, and renders it only
     * when the document reports a change; the tag is passed on to onPageRendered. Example: width
     * 1000 at zoom 1.5 renders 1500x1125. The cursor path is rebuilt either way.
     */
    final boolean redrawPageWith(int page, Object tag) {
        boolean change = false;
        int top = getScrollY();
        int bottom = Math.min(top + getViewHeight(), (int) getLastPageBottom());
        int firstPage = pageAt(top);
        int lastPage = pageAt(bottom);
        float docWidth = document.getPageWidth();
        float docHeight = document.getPageHeight();
        float pageHeight = getViewWidth() * docHeight / docWidth;
        int renderWidth = Math.round(getViewWidth() * zoomScale);
        int renderHeight = Math.round(pageHeight * zoomScale);
        if (document.invalidatePages(firstPage, lastPage, page, true)) {
            document.renderPages(firstPage, lastPage, renderWidth, renderHeight, tag);

            change = true;
        }
        cursorPath.reset();
        Slide slide = getCurrentSlide();
        slide.getCursorPath(cursorPath);
        return change;
    }

    /**
     * The page comes from the content y, and editing is canceled before the text box hit test,
     * which uses page-local y.
     */
    final void moveCursor(float x, float y) {
        currentIndex = pageAt(y);
        cancelEditing();
        if (getCurrentSlide() != null) {
            textBoxPath.reset();
            y = y - getPageTop();
            getCurrentSlide().findTextBox(textBoxPath, getPageWidth(), getPageHeight(), x, y);
            if (!textBoxPath.isEmpty()) updateTextBoxBounds();
            invalidate();
        }
    }

    public final boolean isScrollable() {
        return !(getLastPageBottom() <= getViewHeight());
    }

    /**
     * Cancels pending rendering, ends editing when the box center leaves the threshold, clamps x
     * to [0, maxX] and y to [-scrollInitHeight, maxY], then scrolls. Example: width 1000 at zoom
     * 1.5 gives maxX 500, so dx 100 at scrollX 450 becomes 50.
     */
    public final void scrollByDelta(float dx, float dy, boolean notifyChange) {
        document.cancelRendering();
        int currentX = getScrollX();
        int currentY = getScrollY();
        if (!isIdleMode()) {
            float center = textBoxBounds.centerY();
            if (Math.abs(center - currentY) > scrollThreshold) cancelEditing();
        }
        int right = viewWidth;
        int maxX = Math.max((int) (right * zoomScale) - right, 0);
        int minY = -scrollInitHeight;
        int maxY = Math.max((int) (getLastPageBottom() - getViewHeight()), 0);

        // 禁止下拉和上拉超界
        if (currentX + dx < 0) dx = 0 - currentX;
        if (currentX + dx > maxX) dx = maxX - currentX;
        if (currentY + dy > maxY) dy = maxY - currentY;
        if (currentY + dy < minY) dy = minY - currentY;
        // The header is told the clamped step before the view scrolls.
        notifyScrollChanged(currentX + dx, dy);
        // The int cast truncates, so a step under 1 px moves nothing.
        scrollBy((int) dx, (int) dy);

        invalidate();
    }

    @Override
    public final void onPageRendered(int position, Object tag) {
        // Paused or unready documents ignore render results.
        if (!document.isReady()) return;
        if (paused) return;

        // Removing before posting keeps at most one selectionTask queued, however many tagged
        // pages finish.
        if (tag instanceof Integer && (Integer) tag == 1) {
            mainHandler.removeCallbacks(selectionTask);
            mainHandler.post(selectionTask);
        }
        final int currentY = getScrollY();
        final int maxY = currentY + getViewHeight();
        int firstPage = pageAt(currentY);
        int lastPage = pageAt(maxY);

        // Pages outside the visible range cause no redraw.
        if (position < firstPage || position > lastPage) {
            return;
        }
        postInvalidate();
    }

    /**
     * 改变页面尺寸后保持当前页
     */
    public final void goToPage(int width, int height) {
        // The page is read before setPageSize changes the slot height, then scrollY is recomputed
        // so the same page stays in view.
        cancelEditing();
        final int page = pageAtRounded(getScrollY());
        setPageSize(width, height);
        int y = scrollOffsetForPage(page);
        scrollTo(getScrollX(), y);
    }

    /**
     * 翻页
     */
    public final void scrollToPage(int page) {
        // Does nothing until the document is ready.
        if (!document.isReady()) return;
        cancelEditing();
        // Negative pages become 0, and any page at or past pageCount is reported to the listener
        // as pageCount.
        int target = page < 0 ? 0 : page;
        if (page >= pageCount) target = pageCount;
        int destScroll;
        if (target <= 0 || getViewHeight() >= getLastPageBottom()) {
            destScroll = -scrollInitHeight;
        } else destScroll = scrollOffsetForPage(page);
        scrollTo(getScrollX(), destScroll);
        if (target == -1) target = pageCount - 1;
        editorListener.onPageChanged(target, pageCount);
        invalidate();
    }

    /**
     * Saves scrollY, converted in landscape to the matching position in portrait slots. Example: a
     * 2000x1000 view with a 1000x750 page has slot 1510 against 760; scrollY 3020 is 2 slots and
     * is stored as 1520. Zoom is saved only when the document is ready.
     */
    public final void saveState(Bundle state) {
        if (!document.isReady()) {
            state.putInt("Position", 0);
            return;
        }
        float position = getScrollY();

        // 横屏
        if (getViewWidth() > getViewHeight()) {
            float docWidth = document.getPageWidth();
            float docHeight = document.getPageHeight();
            float pageHeight = getViewWidth() * docHeight / docWidth;
            float spaceHeight = getSpaceHeight();
            float otherPageHeight = getViewHeight() * docHeight / docWidth;
            float ratio = position / (pageHeight + spaceHeight);
            position = ratio * (otherPageHeight + spaceHeight);
        }

        state.putInt("Position", (int) position);
        state.putFloat("Scale", zoomScale);
    }

    /**
     * Sets pageCount first, since every layout calculation below depends on it. A saved position
     * is applied only when restorePending is set and the position is positive, and the flag is
     * then cleared so the restore happens once.
     */
    public final void restoreState(EditorCallback callback) {
        pageCount = document.getPageCount();
        final int page = getCurrentPage();
        editorListener.onPageChanged(page == -1 ? pageCount - 1 : page, pageCount);

        if (callback.restorePending && callback.savedPosition > 0) {
            zoomScale = callback.savedScale;
            zoomScale = Math.max(minScale, Math.min(zoomScale, maxScale));
            float pagePosition = 0.0f;
            // 横屏
            if (getViewWidth() > getViewHeight()) {
                float docWidth = document.getPageWidth();
                float docHeight = document.getPageHeight();
                // Reverses saveState: 1520 over the portrait slot 760 is 2 slots, and 2 * 1510
                // gives scrollY 3020.
                float otherPageHeight = getViewHeight() * docHeight / docWidth;
                float spaceHeight = getSpaceHeight();
                pagePosition = (float) callback.savedPosition / (otherPageHeight + spaceHeight);

                float slotHeight = (getViewWidth() * docHeight / docWidth + getSpaceHeight());
                scrollTo(0, (int) (pagePosition * slotHeight));
            } else {
                int currentY = getScrollY();
                // Portrait: the saved position less the header height, clamped so the view stays
                // between the header top and the last page bottom.
                int deltaY = callback.savedPosition - scrollInitHeight;
                if (currentY + deltaY + getViewHeight() > getLastPageBottom()) {
                    deltaY = (int) (getLastPageBottom() - getViewHeight() - currentY);
                }
                if (currentY + deltaY < -scrollInitHeight) {
                    deltaY = -scrollInitHeight - currentY;
                }
                pagePosition = (float) deltaY / getPageAndSpaceHeight();
                scrollTo(0, deltaY);
            }

            // Truncates the slot count to the reported page.
            int restoredPage = (int) pagePosition;
            editorListener.onPageChanged(restoredPage < 0 ? pageCount - 1 : restoredPage, pageCount);
            callback.restorePending = false;
        } else {
            scrollTo(0, -scrollInitHeight);
        }
        // The header offset starts fully closed after every restore.
        scrollOffset = -scrollInitHeight;

        postInvalidate();
    }

    public final int getCurrentPage() {
        return pageAtRounded(getScrollY());
    }

    @Override
    public final void setSearchText(String text) {
        // An empty search clears the highlight and keeps the old searchText.
        if (TextUtils.isEmpty(text)) {
            clearSelection();
            return;
        }

        searchText = text;

        if (TextUtils.isEmpty(searchText)) return;

        // With no page picked yet, the search goes to the page in view.
        if (getCurrentSlide() == null) currentIndex = getCurrentPage();
        // Still no slide, for example with no pages, means nothing to highlight.
        if (getCurrentSlide() == null) return;
        // Also restarts the cursor blink period.
        lastEditTime = SystemClock.uptimeMillis();
        getCurrentSlide().highlight(searchText, false);
        if (editorListener != null) {
            editorListener.onHighlightChanged(true, true);
        }

        scheduleFrame();
    }

    public final void setPageSize(int width, int height) {
        // maxScale is the smaller of round(4096/width) and round(4096/height), capped at 3 and
        // kept at least 1.5: 1080x1920 gives min(4, 2) = 2. A zero size gives an infinite
        // quotient, which rounds to Integer.MAX_VALUE, so maxScale becomes 3.
        maxScale = Math
                .max(Math.min(3.0f, Math.min((float) Math.round(4096.0f / width),
                        (float) Math.round(4096.0f / height))), 1.5f);

        viewWidth = width;
        viewHeight = height;

        // Renders sized for the old layout are canceled; computeScroll requests new ones.
        document.cancelRendering();
        invalidate();
    }

    public final void setStartHandleBitmap(Bitmap bitmap, int gravity) {
        if (startHandle != null) {
            startHandle.setBitmap(bitmap);
            startHandle.setGravity(gravity);
        }
    }

    public final void setEndHandleBitmap(Bitmap bitmap, int gravity) {
        if (endHandle != null) {
            endHandle.setBitmap(bitmap);
            endHandle.setGravity(gravity);
        }
    }

    public final void hideInput() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this)) {
            try {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Selection mode opens input for the selected text. Otherwise the screen is searched, and a
     * failed search writes enter_result=false into a non-null bundle.
     */
    public final void enterEditMode(Bundle bundle) {
        if (editMode == EditMode.SELECTION_MODE) {
            openInputSession(true);
        } else {
            boolean result = startEditingInView();
            if (result || !(bundle instanceof Bundle)) return;
            bundle.putBoolean("enter_result", result);
        }
    }

    /**
     * cancelEditing runs first because it calls the listener, which is cleared at the end. Queued
     * tasks are removed and the scroller is stopped, so no fling or frame arrives afterwards.
     */
    public final void release() {
        cancelEditing();
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        if (scroller != null) {
            scroller.abortAnimation();
            scroller.forceFinished(true);
        }
        scaleDetector = null;
        scaleListener = null;
        mainHandler.removeCallbacksAndMessages(null);
        editorListener = null;
    }

    public final void setBgColor(int color) {
        // Only stored: the paint is built on the first draw after this, and an existing paint is
        // not rebuilt.
        bgColor = color;
    }

    public final void setExtralColor(int color) {
        extraColor = color;
    }

    final void scheduleFrame() {
        // Removing before posting merges repeated calls within 16 ms into one frame.
        mainHandler.removeCallbacks(frameTask);
        mainHandler.postDelayed(frameTask, 16L);
    }

    /**
     * Hit test against the bounding rectangle of the box, not its outline; an empty box never
     * matches.
     */
    final boolean isPointInTextBox(float x, float y) {
        if (!textBoxPath.isEmpty()) {
            return textBoxBounds.contains(x, y);
        }
        return false;
    }

    /**
     * cancelEditing runs before the mode is set, so an earlier cursor session hides its keyboard.
     * The first call opens the input session, which calls back here with the key listener set and
     * goes on to setCursorPoint.
     */
    final void startCursorMode() {
        cancelEditing();
        editMode = EditMode.CURSOR_MODE;
        if (keyListener == null) {
            openInputSession(true);
        } else setCursorPoint(false);
    }

    /**
     * Without a box the threshold is the view height; with one it is the box center in view y plus
     * the view height. Example: center 1200, scrollY 500, height 1500 gives 2200.
     */
    final void updateTextBoxBounds() {
        scrollThreshold = getViewHeight();
        if (!textBoxPath.isEmpty()) {
            // 根据当前文本框计算滑屏阈值
            toScreenPath(textBoxPath).computeBounds(textBoxBounds, true);
            scrollThreshold = textBoxBounds.centerY() - getScrollY() + getViewHeight();
        }
    }

    final boolean hasEditableSlide() {
        return getCurrentSlide() != null ? getCurrentSlide().isEditable() : false;
    }

    final boolean isEditable() {
        return editorListener != null ? editorListener.isEditable() : false;
    }

    final Slide getCurrentSlide() {
        // Null when the document has no page item for currentIndex, including the -1 set at
        // construction.
        PageItem item = document.getPage(currentIndex);
        return item != null ? item.slide : null;
    }

    final Slide getLastSlide() {
        PageItem item = document.getPage(lastIndex);
        return item != null ? item.slide : null;
    }

    final int getPageHeight() {
        float docWidth = document.getPageWidth();
        float docHeight = document.getPageHeight();
        // Example: width 1000, a 1000x750 page and zoom 1.5 give round(1125.0) = 1125.
        return Math.round(getViewWidth() * docHeight / docWidth * zoomScale);
    }

    final int getPageWidth() {
        return Math.round(getViewWidth() * zoomScale);
    }

    final float getPageTop() {
        // Content y of the current page's top; a currentIndex of -1 gives a negative value.
        return currentIndex * getPageAndSpaceHeight() * zoomScale;
    }

    @Override
    public final View getView() {
        return this;
    }

    public final int getViewHeight() {
        return viewHeight;
    }

    public final int getViewWidth() {
        return viewWidth;
    }

    final boolean isIdleMode() {
        return editMode == EditMode.IDLE_MODE;
    }

    /**
     * Always ends in idle mode. Selection and keyboard are cleared only if a mode was active, and
     * the listener must still be set because it is called without a check.
     */
    final void cancelEditing() {
        editorListener.dismissPopup();
        if (editMode != EditMode.IDLE_MODE && getCurrentSlide() != null) {
            selectionPath.reset();
            getCurrentSlide().clearSelection();
            // 返回OFFICE模式
            if (isCursorMode()) hideInput();
            postInvalidate();
        }
        editMode = EditMode.IDLE_MODE;
    }

    /**
     * Like cancelEditing, but it tolerates a released view and also restores the slide's edit
     * state and redraws its page when leaving cursor mode.
     */
    public final void stopEditing() {
        // After release() there is no listener left to tell.
        if (editorListener != null) editorListener.dismissPopup();
        if (editMode != EditMode.IDLE_MODE && getCurrentSlide() != null) {
            selectionPath.reset();
            getCurrentSlide().clearSelection();

            // 返回OFFICE模式
            if (isCursorMode()) {
                hideInput();
                getCurrentSlide().setEditState(1);
                redrawPageWith(currentIndex, null);
            }
        }

        editMode = EditMode.IDLE_MODE;
    }

    final boolean isCursorMode() {
        return editMode == EditMode.CURSOR_MODE;
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = 0x00090001;
        outAttrs.imeOptions = 0x10000006;
        // Each call returns a new connection bound to this view as the edit host.
        return new EditInputConnection(this);
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Editing stops before detaching, so the keyboard and the slide's edit state are reset
        // while the view still has a window.
        stopEditing();
        super.onDetachedFromWindow();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // The View framework has already shifted the canvas by the scroll, so everything here is
        // drawn in content coordinates.
        if (!document.isReady()) return;

        final int top = getScrollY();
        float docWidth = document.getPageWidth();
        float docHeight = document.getPageHeight();

        // Unscaled slot height; each page's y multiplies it by zoomScale below.
        final float slotHeight = getPageAndSpaceHeight();
        // 顶部(底部)需要重新绘制的页(图片)
        final int firstPage = pageAt(top);
        final int lastPage = pageAt(top + getViewHeight());

        canvas.save();
        Paint bgPaint = getBgPaint();
        // The background covers the strip from y 0 to the last page bottom; the header above 0
        // gets its own paint.
        if (bgPaint != null) {
            backgroundRect.top = 0;
            backgroundRect.left = 0;
            backgroundRect.right = getWidth() * zoomScale;
            backgroundRect.bottom = getLastPageBottom();
            canvas.drawRect(backgroundRect, bgPaint);
        }

        Paint bgTitlePaint = getBgTitlePaint();
        // The header band spans from -scrollInitHeight to 0 and is drawn only when both the height
        // and the paint are set.
        if (scrollInitHeight != 0 && bgTitlePaint != null) {
            backgroundRect.left = 0;
            backgroundRect.top = -scrollInitHeight;
            backgroundRect.right = getWidth() * zoomScale;
            backgroundRect.bottom = 0;
            canvas.drawRect(backgroundRect, bgTitlePaint);
        }
        float pageHeight = getViewWidth() * docHeight / docWidth;
        float zoomedWidth = getViewWidth() * zoomScale;
        float zoomedHeight = pageHeight * zoomScale;
        // 逐页渲染
        for (int i = firstPage; i <= lastPage; ++i) {
            float pageY = zoomScale * slotHeight * i;
            pageRect.set(0, pageY, 0 + zoomedWidth, pageY + zoomedHeight);
            canvas.drawRect(pageRect, getWhitePaint());
            Bitmap bitmap = document.getPageBitmap(i);
            if (bitmap != null) {
                float bmpWidth = bitmap.getWidth();
                float bmpHeight = bitmap.getHeight();
                canvas.save();
                canvas.translate(0, pageY);
                // The bitmap is stretched to the zoomed page size whatever resolution it was
                // rendered at, so an old render still fills its slot.
                canvas.scale(zoomedWidth / bmpWidth, zoomedHeight / bmpHeight);
                canvas.drawBitmap(bitmap, 0, 0, getBgPaint());
                canvas.restore();
            }
        }

        // 变化页面
        if (getLastSlide() != null) {
            // The live slide at lastIndex is drawn over its cached bitmap, shifted to its slot and
            // scaled from slide units to page pixels.
            canvas.save();
            canvas.translate(0, lastIndex * getPageAndSpaceHeight() * zoomScale);
            canvas.scale(getLastSlide().scaleForWidth(getPageWidth()), getLastSlide().scaleForHeight(getPageHeight()));
            getLastSlide().draw(canvas);
            canvas.restore();
        }

        // 文本框边框
        if (textBoxPath != null && !textBoxPath.isEmpty()) {
            Paint paint = strokePaint;
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(-364974);
            // Stroke of 1.5 dp, or 4 px when there is no display config.
            final float strokeWidth = displayConfig != null ? displayConfig.dpToPx(1.5f) : 4.0f;
            paint.setStrokeWidth(strokeWidth);
            canvas.save();
            canvas.drawPath(toScreenPath(textBoxPath), paint);
            canvas.restore();
        }

        // 搜索高亮/选择范围(范围绘制)
        if (selectionPath != null && !selectionPath.isEmpty()) {
            Paint paint = strokePaint;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(selectColor);
            canvas.drawPath(toScreenPath(selectionPath), paint); // 对选中选区高亮
        }

        // the cursor component
        if (currentIndex != -1 && isCursorMode() && getCurrentSlide() != null) {
            boolean drawCursor = true;
            if (cursorPaint == null) {
                cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                cursorPaint.setStrokeWidth(6.0f);
            }
            if (!cursorPath.isEmpty()) {// 非空时，绘制
                long elapsed = SystemClock.uptimeMillis() - lastEditTime;
                // With frames every 500 ms, the frame at 500 ms draws, the one at 1000 ms passes
                // 800, restarts the period and skips, and the pattern repeats, so the cursor
                // blinks.
                if (elapsed > 800) {// 超过周期时重新计时，本帧不绘制光标
                    lastEditTime = SystemClock.uptimeMillis();
                    drawCursor = false;
                } else {
                    int alpha = Color.alpha(highlightColor);
                    alpha = (int) (alpha * (1.0f - elapsed / 800.0f));
                    cursorPaint.setColor((highlightColor & 0xFFFFFF) + (alpha << 24));
                }
                if (drawCursor) {
                    cursorPaint.setColor(highlightColor);
                    cursorPaint.setStyle(Paint.Style.STROKE);
                    canvas.save();
                    canvas.drawPath(toScreenPath(cursorPath), cursorPaint);
                    canvas.restore();
                }
            }

            // Each cursor-mode draw queues the next frame in 500 ms, which keeps the blink going
            // until the mode ends.
            mainHandler.removeCallbacks(frameTask);
            mainHandler.postDelayed(frameTask, 500L);
        }

        // Handles are drawn only once the current page has a rendered bitmap.
        if (isSelectionMode() && getCurrentSlide() != null && document.getRenderedPage(currentIndex) != null) {
            final float pageTop = getPageTop();
            PointF point = new PointF();
            point.set(0, 0);

            Slide page = getCurrentSlide();
            page.getSelectionStart(point, getPageWidth(), getPageHeight());
            // A point left at (0, 0) means no position was given, so the handle keeps its last
            // position but is still drawn.
            if (!point.equals(0, 0)) {
                point.offset(0, pageTop);
                startHandle.setPosition(point.x + 1.5f, point.y + 5.0f);
                startHandle.lineBottom = page.scaleForHeight(getPageHeight()) * page.getSelectionStartBottom() + pageTop + 1.5f;
            }
            startHandle.draw(canvas);

            point.set(0, 0);
            getCurrentSlide().getSelectionEnd(point, getPageWidth(), getPageHeight());
            if (!point.equals(0, 0)) {
                point.offset(0, pageTop);
                endHandle.setPosition(point.x + 1.5f, point.y + 5.0f);
                endHandle.lineBottom = page.scaleForHeight(getPageHeight()) * page.getSelectionEndBottom() + pageTop + 1.5f;
            }
            endHandle.draw(canvas);
        }
        canvas.restore();

        super.onDraw(canvas);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Returns false only while the document is not ready, so events can go to others; otherwise
     * every event is consumed.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!document.isReady()) return false;
        // Both detectors see every event first, including events during handle drags.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        super.onTouchEvent(event);
        int action = event.getAction();

        // A tracker is obtained per gesture and recycled at ACTION_UP.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // A down that stops a running fling cannot become a tap.
                tapCandidate = scroller.isFinished();
                downX = (int) event.getX();
                downY = (int) event.getY();
                activePointerId = event.getPointerId(0);
                multiTouch = false;

                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    scroller.forceFinished(true);
                }

                // Handle choice prefers a hit on the handle box, then a match on the handle's line
                // y; a touch near neither returns early with activeHandle null, so later moves
                // scroll instead of dragging.
                if (isSelectionMode()) {
                    editorListener.dismissPopup();
                    activeHandle = null;
                    SelectionHandle handle = null;
                    float x = downX + getScrollX();
                    float y = downY + getScrollY();
                    if (startHandle.contains(x, y)) {
                        handle = startHandle;
                    } else if (endHandle.contains(x, y)) {
                        handle = endHandle;
                    } else if (startHandle.containsY(y) || endHandle.containsY(y)) {
                        if (startHandle.containsY(y)) handle = startHandle;
                        else if (endHandle.containsY(y)) handle = endHandle;
                    } else {
                        return true;
                    }
                    activeHandle = handle;
                }
            }
            break;

            case MotionEvent.ACTION_CANCEL: {
                dragging = false;
            }
            break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                multiTouch = true;
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = event.findPointerIndex(activePointerId);
                // Moves from a lost pointer or during multi-touch are consumed unhandled until the
                // next down.
                if (pointerIndex == -1 || multiTouch) return true;

                // Tap tolerance is 10 px, separate from the 100 px drag slop.
                if (Math.abs(event.getX() - downX) >= 10.0f
                        || Math.abs(event.getY() - downY) >= 10.0f) {
                    tapCandidate = false;
                }
                float touchY = event.getY(pointerIndex);
                float touchX = event.getX(pointerIndex);
                boolean preventScrolling = false;

                // A dragged handle stops scrolling for this move. The start handle is kept inside
                // the text box and not past the end handle, and the end handle is kept not before
                // the start.
                if (activeHandle != null && isSelectionMode()) {
                    float x = touchX + getScrollX();
                    float y = touchY + getScrollY() + SelectionHandle.getTouchOffsetY();
                    preventScrolling = true;
                    if (activeHandle == startHandle) {
                        if (x < textBoxBounds.left) x = textBoxBounds.left + 5;
                        if (y > textBoxBounds.bottom - 5) y = textBoxBounds.bottom - 5;
                        if (y < textBoxBounds.top - 10) y = textBoxBounds.top + 10;
                        cursorPoint.x = x;
                        cursorPoint.y = y;
                        x = endHandle.position.x;
                        y = endHandle.position.y;
                        if (cursorPoint.y > y) cursorPoint.y = y;
                        if (cursorPoint.x > x) cursorPoint.x = x;
                    } else if (activeHandle == endHandle) {
                        cursorPoint.x = startHandle.position.x;
                        cursorPoint.y = startHandle.position.y;
                        if (cursorPoint.y > y) y = cursorPoint.y;
                        if (cursorPoint.x > x) x = cursorPoint.x;
                    }
                    // The anchor goes back to view coordinates, the form setCursorPoint and
                    // moveSelectionHandle expect.
                    cursorPoint.x -= getScrollX();
                    cursorPoint.y -= getScrollY();
                    moveSelectionHandle(x - getScrollX(), y - getScrollY(), false);
                }

                // 正常滑屏
                if (!preventScrolling) {
                    final float movedY = downY - touchY;
                    final float movedX = downX - touchX;
                    // A drag starts once either axis passes touchSlop. The parent is told not to
                    // intercept, header tracking starts from the current offset, and non-editable
                    // editing is canceled.
                    if (!dragging && (Math.abs(movedY) > touchSlop || Math.abs(movedX) > touchSlop)) {
                        ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }

                        dragging = true;
                        dragDistance = 0;
                        dragStartOffset = scrollOffset;
                        scrolling = true;
                        if (!isIdleMode() && getCurrentSlide() != null) {
                            if (!getCurrentSlide().isEditable()) cancelEditing();
                        }
                        // lastX and lastY are reset here, so the first step is 0 and not the whole
                        // slop distance.
                        lastX = touchX;
                        lastY = touchY;
                    }
                    float stepY = lastY - touchY;
                    float stepX = lastX - touchX;
                    lastX = touchX;
                    lastY = touchY;
                    if (dragging) {
                        // Vertical steps always apply; horizontal ones only when they are at least
                        // as large as the vertical one. A step of (dx 3, dy 8) scrolls only
                        // vertically, and (dx 8, dy 3) scrolls both ways.
                        float dx = Math.abs(stepY) > Math.abs(stepX) ? 0.0f : stepX;
                        editorListener.onDragScroll(getScrollBarRatio());
                        scrollByDelta(dx, stepY, false);
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP:// 启动滚动效果
                if (dragging) {
                    VelocityTracker mVel = velocityTracker;
                    // Units of 800 mean pixels per 800 ms, capped at the scaled maximum fling
                    // velocity.
                    mVel.computeCurrentVelocity(800, maxFlingVelocity);
                    int vy = (int) (Build.VERSION.SDK_INT > 7 ? mVel.getYVelocity(activePointerId)
                            : mVel.getYVelocity());
                    int vx = (int) (Build.VERSION.SDK_INT > 7 ? mVel.getXVelocity(activePointerId)
                            : mVel.getXVelocity());
                    // Slow on both axes ends the drag with a stop report. Otherwise a fast
                    // vertical fling drops its x part, and the signs flip because content scrolls
                    // opposite to the finger.
                    if (Math.abs(vy) <= minFlingVelocity && Math.abs(vx) <= minFlingVelocity) {
                        editorListener.onScrollStopped(getScrollBarRatio());
                    } else {
                        if (Math.abs(vy) > minFlingVelocity) vx = 0;
                        vx = -vx;
                        vy = -vy;
                        final int contentWidth = (int) (getViewWidth() * zoomScale);
                        final int maxScrollX = Math.max(contentWidth - viewWidth, 0);
                        // y is left unbounded; computeScroll clamps each step to the strip and the
                        // header.
                        scroller.fling(getScrollX(), getScrollY(), vx, vy, 0, maxScrollX,
                                Integer.MIN_VALUE, Integer.MAX_VALUE);
                        lastFlingY = scroller.getStartY();
                        invalidate();
                    }
                    activePointerId = -1;
                    dragging = false;
                } else if (!multiTouch && tapCandidate && !isCursorMode()) {
                    editorListener.onTap((int) downX, (int) downY);
                }

                if (isSelectionEnabled()) notifySelectionBounds();

                if (velocityTracker != null) {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // Called after dragging is cleared: without a fling the header snaps now, and
                // otherwise computeScroll settles it when the fling ends.
                settleScroll();
                break;
        }

        return true;
    }

    public final void setSelectBarBitmap(Bitmap bitmap) {
        if (startHandle != null) {
            startHandle.setBitmap(bitmap);
        }
        if (endHandle != null) {
            endHandle.setBitmap(bitmap);
        }
    }

    public final void setScrollInitHeight(int height) {
        // Only stored; nothing is invalidated, so it takes effect at the next scroll or draw.
        scrollInitHeight = height;
    }

    public final void setScrollBottomHeight(int height) {
        scrollBottomHeight = height;
    }

    public final void setSelectBgColor(int color) {
        this.selectColor = color;
    }

    @Override
    public final void computeScroll() {
        // Nothing scrolls once the document is closed or the view is released.
        if (!document.isReady() || editorListener == null) return;
        // A fling step applies the scroller's y when it lies within [header top, last page bottom
        // - view height]; otherwise the fling is stopped and y is clamped.
        if (scroller.computeScrollOffset()) {
            int currY;
            float flingDeltaY;
            boolean inRange = scroller.getCurrY() >= -scrollInitHeight
                    && !(scroller.getCurrY() + getViewHeight() > getLastPageBottom());

            if (inRange) {
                currY = scroller.getCurrY();
                flingDeltaY = currY - lastFlingY;
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
            } else {
                // 超出边界时停止滚动，并限制在边界内
                int topLimit = (getViewHeight() > getLastPageBottom() && scroller.getCurrY() > 0) ? 0
                        : scrollInitHeight;
                scroller.abortAnimation();
                currY = Math
                        .max(Math.min(scroller.getCurrY(), (int) (getLastPageBottom() - getViewHeight())),
                                -topLimit);
                // After clamping, the step from lastFlingY is passed on, as in range.
                flingDeltaY = currY - lastFlingY;
                scrollTo(scroller.getCurrX(), currY);
            }
            // The selection box is reported at every fling step, so the listener can keep its
            // popup next to the selection.
            if (isSelectionEnabled() && isSelectionMode()) {
                notifySelectionBounds();
            }
            invalidate();
            // Each step since the last frame goes to header tracking, and then the base moves to
            // this frame's y.
            notifyScrollChanged(scroller.getCurrX(), flingDeltaY);
            lastFlingY = currY;
            editorListener.onFlingScroll(getScrollBarRatio());
        } else if (!paused) {

            // With no fling, each call trims the page cache to the visible range and requests
            // renders at the zoomed size, reporting a stop.
            int currentY = getScrollY();
            int maxY = Math.min(currentY + getViewHeight(), (int) getLastPageBottom());
            int firstPage = pageAt(currentY);
            int lastPage = pageAt(maxY);

            float docWidth = document.getPageWidth();
            float docHeight = document.getPageHeight();
            float pageHeight = getViewWidth() * docHeight / docWidth;

            int renderWidth = Math.round(getViewWidth() * zoomScale);
            int renderHeight = Math.round(pageHeight * zoomScale);
            // 清除缓存
            document.trimCache(firstPage, lastPage);
            document.renderPages(firstPage, lastPage, renderWidth, renderHeight, null);
            editorListener.onScrollStopped(getScrollBarRatio());
        }

        // Runs on every call so the header snaps as soon as a fling finishes; the current page is
        // reported every time as well.
        settleScroll();

        final int page = getCurrentPage();
        editorListener.onPageChanged(page == -1 ? pageCount - 1 : page, pageCount);
    }

    /**
     * Moves the slide's cursor to cursorPoint, changed from view to page-local coordinates,
     * rebuilds the cursor path and shows the keyboard. A non-click call also makes this page the
     * live-drawn one, sets edit state 0 and queues one cursorTask 16 ms later, replacing any
     * pending one.
     */
    final void setCursorPoint(boolean click) {
        if (getCurrentSlide() == null) return;
        int w = getPageWidth();
        int h = getPageHeight();
        float x1 = cursorPoint.x + getScrollX();
        float y1 = cursorPoint.y + getScrollY() - getPageTop();
        getCurrentSlide().setCursorPosition(x1, y1, w, h); // 会影响光标显示
        cursorPath.reset();
        Slide slide = getCurrentSlide();
        slide.getCursorPath(cursorPath);

        // 弹出输入法窗口
        showSoftKeyboard();
        if (!click) {
            lastIndex = currentIndex;
            getCurrentSlide().setEditState(0);
            mainHandler.removeCallbacks(cursorTask);
            mainHandler.postDelayed(cursorTask, 16L);
        }
    }
}
