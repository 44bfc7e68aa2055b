/*
 * Implements the host's IReader contract for a paged document: it turns host action codes into
 * view, size and load changes and sends results back through the callback listener. The host
 * supplies the activity, library paths, listener and root FrameLayout. setRootView then builds the
 * document and a scroll view, and openBook starts a PageLoadTask. A page loader feeds pages to
 * whichever view is active: the scroll view by default, or a single-page view that action 22
 * toggles and that requests an orientation matching the document's shape. toFinish restores
 * orientation, stops the loader by queueing a page with index -1, and drops every reference.
 */
package com.LorriLor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.quaviza.engine.DisplayConfig;
import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import dalvik.system.DexClassLoader;

public class LorriLor implements IReader {

    /**
     * Reported to the host as the reader name for action 10001.
     */
    private final String tag = "LorriLor";
    // IReader监听器
    IReaderCallbackListener listener = null;
    // 根视图
    private FrameLayout container = null;
    // 滚动视图
    PPTScrollView scrollView = null;
    // 单页视图
    private PPTPageView slideView = null;
    // 活动
    Activity activity = null;
    // PPT转换器
    public PPTCodec document;
    // 缓存管理器
    PageCacheManager pageCache = null;
    // 加载器
    PageLoader pageLoader = null;
    // 图像生成器
    private BitmapCreator bitmapCreator = null;
    // 是否加载标志
    boolean opened = false;
    // 是否完成标志
    private boolean finished = false;
    // 是否设置夜间模式标志
    private boolean nightMode = false;
    // 线程
    private Thread thread = null;
    // 当前视图状态:滚动视图/单页视图 0/1
    private int viewState;
    // 页码
    int position = 0;
    // 缩放
    float scale = 1;
    // 是否已恢复位置
    boolean positionSet = false;
    // 原始方向
    private int savedOrientation = -2;
    // 视图宽度
    int viewWidth = 0;
    // 视图高度
    int viewHeight = 0;
    // 引擎和选项
    com.quaviza.result.ErrorListener errorListener = null;
    /**
     * Engine settings: reset on each openBook, given the activity and library paths, and handed to
     * the document that setRootView creates.
     */
    private DisplayConfig engine;
    /**
     * Passed to FileTypes.getTypeName to fill the realtype entry of every result report.
     */
    public int fileType = 1;

    public LorriLor() {
        engine = new DisplayConfig();
    }

    /**
     * Same as the no-argument constructor but also keeps a result ErrorListener, which toFinish
     * later clears.
     */
    public LorriLor(com.quaviza.result.ErrorListener errorListener) {
        this.errorListener = errorListener;
        engine = new DisplayConfig();
    }

    /**
     * The running load, or null when idle; finishLoad and cancelLoad clear it so that startLoad
     * can create the next task.
     */
    private PageLoadTask loadTask = null;

    /**
     * Static so a task can report through a given reader; nothing is sent without a listener, and
     * the result's own code rides along as the third callback argument.
     */
    static void reportResult(LorriLor reader, com.quaviza.common.ResultCode result) {
        if (reader.listener != null) {
            Bundle bundle = result.toBundle();
            bundle.putString("realtype", FileTypes.getTypeName(reader.fileType));
            reader.listener.callbackAction(19, bundle, result.getCode());
        }
    }

    /**
     * Any task still running is cancelled first, so at most one load runs at a time.
     */
    private void startLoad(String filePath, boolean newFile) {
        if (loadTask != null) {
            cancelLoad();
        }
        // cancelLoad always nulls loadTask, so this branch runs on every call.
        if (loadTask == null) {
            loadTask = new PageLoadTask(this);
            // True for a fresh open from openBook; false for the reload after a password is
            // accepted, which passes an empty path.
            loadTask.loading = newFile;
            loadTask.execute(filePath);
        }
    }

    /**
     * Does nothing until a load has marked the reader opened and the document is still open.
     */
    private synchronized void showSlideView() {
        if (!opened || document == null || document.isClosed()) {
            return;
        }
        viewState = 1;
        slideView = new PPTPageView(this);
        slideView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        // The prior request is kept so hideSlideView and toFinish can restore it; -2 marks that
        // nothing needs restoring because the orientation already matched.
        savedOrientation = activity.getRequestedOrientation();
        if (document != null) {
            // A document wider than tall asks for landscape; otherwise portrait is requested.
            if (document.getWidth() > document.getHeight()) {
                if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    savedOrientation = -2;
                }
            } else if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                savedOrientation = -2;
            }
        }
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        // The stored size is re-sorted to fit the new orientation: 1080x1920 becomes 1920x1080
        // when landscape was just requested, even if the display has not rotated yet.
        int maxSide = Math.max(viewWidth, viewHeight);
        int minSide = Math.min(viewWidth, viewHeight);
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || screenWidth > screenHeight) {
            viewWidth = maxSide;
            viewHeight = minSide;
        } else {
            viewWidth = minSide;
            viewHeight = maxSide;
        }
        slideView.setPageSize(viewWidth, viewHeight);
        // Index 0 puts the slide view first in the container, behind the scroll view, which is
        // hidden just below.
        container.addView(slideView, 0);
        // Pending render work for the scroll view is dropped before the loader's listener moves
        // to the slide view, so old pages are not sent to the new view.
        resetRenderer();
        System.gc();
        pageLoader.setListener(slideView);
        scrollView.setVisibility(View.GONE);
        // The slide view opens on the page the scroll view was showing.
        slideView.setCurPage(scrollView.getCurPage());
        slideView.fitToView();
    }

    /**
     * Reverses showSlideView: restores the saved orientation, moves the loader back to the scroll
     * view and scrolls it to the page last shown.
     */
    private synchronized void hideSlideView() {
        viewState = 0;
        if (savedOrientation != -2) {
            activity.setRequestedOrientation(savedOrientation);
        }
        // Read before release, because the view is dropped a few lines later.
        int curPage = slideView.getCurPage();
        container.removeView(slideView);
        // Pending page work for the slide view is dropped before the listener switches back.
        pageLoader.cancelPending();
        System.gc();
        slideView.release();
        slideView = null;
        pageLoader.setListener(scrollView);
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        int maxSide = Math.max(viewWidth, viewHeight);
        int minSide = Math.min(viewWidth, viewHeight);
        // Unlike showSlideView, only the display's current shape decides which side is width here.
        if (screenWidth > screenHeight) {
            viewWidth = maxSide;
            viewHeight = minSide;
        } else {
            viewHeight = maxSide;
            viewWidth = minSide;
        }
        scrollView.setViewSize(viewWidth, viewHeight);
        scrollView.setVisibility(View.VISIBLE);
        scrollView.scrollToPage(curPage);
    }

    /** Ends the load; after a successful open the host hears the page total. */
    final void finishLoad() {
        // Clearing the field here is what lets a later startLoad create a fresh task.
        loadTask = null;
        if (opened && listener != null) {
            notifyTotalPage(this);
        }
    }

    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = null;
    }

    /**
     * Callers must make sure the listener is set; finishLoad checks this before calling.
     */
    static void notifyTotalPage(LorriLor reader) {
        PPTCodec document = reader.document;
        if (document != null) {
            int totalPage = document.getPageCount();
            Bundle bundle = new Bundle();
            bundle.putInt("totalpage", totalPage);
            bundle.putBoolean("finish", true);
            // The empty Bundle is the input argument; the page total and finish flag travel as the
            // output argument.
            reader.listener.callbackAction(303, new Bundle(), bundle);
        }
    }

    public final void notifyRefresh() {
        if (listener != null) {
            listener.callbackAction(12, null, null);
        }
    }

    public final void notifyScrollBegin(float level) {
        if (listener != null) {
            listener.onScrollBegin(level);
        }
    }

    public final void postPageChange(int pageIndex, int pageCount) {
        // The notifier runs on the UI thread, so this is safe to call from loader threads; with no
        // activity the change is dropped.
        if (activity == null) return;
        activity.runOnUiThread(new PageChangeNotifier(this, pageIndex, pageCount));
    }

    public final void notifyBitmap(Bitmap bitmap) {
        if (listener != null) {
            Bundle bundle = new Bundle();
            listener.callbackAction(302, bundle, bitmap);
        }
    }

    public final void notifyBundle(Bundle bundle) {
        if (listener != null) {
            listener.callbackAction(50, bundle, null);
        }
    }

    /**
     * The bundle is built even when no listener is set, in which case it is discarded.
     */
    final void notifyError(com.quaviza.common.ResultCode error, String errorMsg) {
        Bundle bundle = new Bundle();
        bundle.putInt("errcode", error.getCode());
        bundle.putString("errmsg", errorMsg);
        if (listener != null) {
            listener.callbackAction(210, bundle, null);
        }
    }

    public void addPlugin(DexClassLoader classLoader, String name) {
    }

    /**
     * Only pending loader work is cancelled; views and caches are left as they are.
     */
    public final void resetRenderer() {
        pageLoader.cancelPending();
    }

    public final void notifyScroll(float offset) {
        if (listener != null) {
            listener.onScroll(offset);
        }
    }

    public final void notifySingleTap(int x, int y) {
        if (listener != null) {
            listener.onSingleTap(x, y);
        }
    }

    public final void notifyScrollEnd(float offset) {
        if (listener != null) {
            listener.onScrollEnd(offset);
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final Activity getActivity() {
        return activity;
    }

    public final void notifyScaleBegin(float scale) {
        if (listener != null) {
            listener.onScaleBegin(scale);
        }
    }

    @Override
    public void doAction(int actionCode, Object inputParams, Object outputParams) {
        switch (actionCode) {
            // 初始化视图尺寸
            case 3: {
                // Action 3 carries new view sizes, read from view_width and view_height.
                if (inputParams != null && (inputParams instanceof Bundle)) {
                    viewWidth = ((Bundle) inputParams).getInt("view_width");
                    viewHeight = ((Bundle) inputParams).getInt("view_height");
                    int orientation = activity == null ? -2 : activity.getRequestedOrientation();
                    // For landscape the longer side becomes the width, so 1080 and 1920 give
                    // 1920x1080; reverse portrait gives 1080x1920; other orientations keep the
                    // sizes as sent.
                    if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        viewWidth = Math.max(((Bundle) inputParams).getInt("view_width"),
                                ((Bundle) inputParams).getInt("view_height"));
                        viewHeight = Math.min(((Bundle) inputParams).getInt("view_width"),
                                ((Bundle) inputParams).getInt("view_height"));
                    } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                        viewWidth = Math.min(((Bundle) inputParams).getInt("view_width"),
                                ((Bundle) inputParams).getInt("view_height"));
                        viewHeight = Math.max(((Bundle) inputParams).getInt("view_width"),
                                ((Bundle) inputParams).getInt("view_height"));
                    }
                    // Before a load has opened the document, the size is only stored for later
                    // use.
                    if (opened) {
                        if (scrollView != null && viewState == 0) {
                            scrollView.resetViewSize(viewWidth, viewHeight);
                        } else if (slideView != null && viewState == 1) {
                            slideView.zoomTo(viewWidth, viewHeight);
                        }
                    }
                }
                break;
            }
            // 切换滚动视图与单页视图
            case 22: {
                // Each call flips between the scroll view and the slide view.
                if (viewState != 1) {
                    showSlideView();
                } else {
                    hideSlideView();
                }
                break;
            }
            // 校验密码
            case 309: {
                boolean validpass = false;
                if (inputParams != null && (inputParams instanceof Bundle)) {
                    String password = ((Bundle) inputParams).getString("pwd");
                    if (document != null) {
                        // On a correct password the load restarts with an empty path and loading
                        // set to false; validpass is written only when the input is a Bundle.
                        validpass = document.validate(password);
                        if (validpass) startLoad("", false);
                    }
                    if (outputParams != null && (outputParams instanceof Bundle)) {
                        ((Bundle) outputParams).putBoolean("validpass", validpass);
                    }
                }
                break;
            }
            // 是否支持加密文档
            case 312: {
                if (outputParams != null && (outputParams instanceof Bundle)) {
                    ((Bundle) outputParams).putBoolean("encryptEnabled", true);
                }
                break;
            }
            // 跳转页码
            case 307: {
                if (inputParams != null && (inputParams instanceof Bundle)) {
                    Bundle bundle = (Bundle) inputParams;
                    if (scrollView != null) {
                        // Jumps only in the scroll view, even while the slide view is showing.
                        scrollView.scrollToPageIndex(bundle.getInt("progress"));
                    }
                }
                break;
            }
            // 返回键
            case 20000: {
                if (outputParams != null && (outputParams instanceof Bundle)) {
                    // Back leaves the slide view and reports that it was handled; in the scroll
                    // view the host handles it.
                    if (viewState == 1) {
                        hideSlideView();
                        ((Bundle) outputParams).putBoolean("handleBack", true);
                    } else {
                        ((Bundle) outputParams).putBoolean("handleBack", false);
                    }
                }
                break;
            }
            // 恢复阅读位置
            case 7: {
                if (inputParams != null && (inputParams instanceof Bundle)) {
                    position = ((Bundle) inputParams).getInt("Position");
                    scale = ((Bundle) inputParams).getFloat("Scale");
                    // Bundle.getFloat gives 0 for a missing key, so a missing or non-positive
                    // scale becomes 1, and position -1 becomes page 0.
                    if (scale <= 0) scale = 1;
                    if (position == -1) position = 0;
                    positionSet = true;
                }
                break;
            }
            // 保存阅读位置
            case 8: {
                // The scroll view writes its own state into the host's bundle.
                if (scrollView != null && (outputParams instanceof Bundle)) {
                    scrollView.saveState((Bundle) outputParams);
                }
                break;
            }
            // 是否支持缩放
            case 1: {
                if (outputParams != null && (outputParams instanceof Bundle)) {
                    ((Bundle) outputParams).putBoolean("scale", true);
                }
                break;
            }
            // 阅读器版本
            case 10000: {
                if (outputParams != null && (outputParams instanceof Bundle)) {
                    ((Bundle) outputParams).putString("version", "10.0.5.004");
                }
                break;
            }
            // 阅读器名称
            case 10001: {
                if (outputParams != null && (outputParams instanceof Bundle)) {
                    ((Bundle) outputParams).putString("name", tag);
                }
                break;
            }
            // 获取页面尺寸
            case 333: {
                // Needs document and inputParams to be non-null. Every page gets the document's single
                // width and height. A missing, negative or reversed range means the whole
                // document, e.g. 10 pages gives 0..9 and arrays of 10.
                if (outputParams != null && (outputParams instanceof Bundle)) {
                    int width = document.getWidth();
                    int height = document.getHeight();
                    int start = ((Bundle) inputParams).getInt("startpage", -1);
                    int end = ((Bundle) inputParams).getInt("endpage", -1);
                    if (start < 0 || end < 0) {
                        start = 0;
                        end = document.getPageCount() - 1;
                    }
                    if (end < start) {
                        start = 0;
                        end = document.getPageCount() - 1;
                    }
                    // A range of pages 2 to 4 gives num 3, so each array holds three copies of the
                    // document size.
                    int num = end - start + 1;
                    int[] widths = new int[num];
                    int[] heights = new int[num];
                    for (int i = 0; i < num; i++) {
                        widths[i] = width;
                        heights[i] = height;
                    }
                    ((Bundle) outputParams).putInt("startpage", start);
                    ((Bundle) outputParams).putInt("endpage", end);
                    ((Bundle) outputParams).putIntArray("page_width_arr", widths);
                    ((Bundle) outputParams).putIntArray("page_height_arr", heights);
                }
                break;
            }
            // 是否支持页面转图片
            case 332: {
                if (outputParams != null && (outputParams instanceof Bundle)) {
                    ((Bundle) outputParams).putBoolean("can_page2bmp", true);
                }
                break;
            }
            // 页面转图片
            case 331: {
                if (document != null && inputParams instanceof Bundle) {
                    Bundle bundle = (Bundle) inputParams;
                    int pageno = bundle.getInt("startpage", 0);
                    int width = bundle.getInt("width", 0);
                    int height = bundle.getInt("height", 0);
                    // Created once and reused by later render requests until toFinish releases it.
                    if (bitmapCreator == null) {
                        bitmapCreator = new BitmapCreator(document, this);
                    }
                    BitmapRenderTask renderTask = new BitmapRenderTask(bitmapCreator, pageno, width, height);
                    // Every request renders on a new thread, so the host does not wait; missing
                    // keys default to page 0 and size 0.
                    new Thread(renderTask, "PPT2BMPRender").start();
                }
                break;
            }
            // 部分屏幕滚动设置
            case 58: {
                if (inputParams instanceof Bundle) {
                    Bundle bundle = (Bundle) inputParams;
                    if (scrollView != null && bundle.containsKey("extra_title_height")) {
                        int height = bundle.getInt("extra_title_height");
                        scrollView.setScrollInitHeight(height);
                    }
                    // The host can ask whether these extra scroll settings are supported; the
                    // answer is always true.
                    if (bundle.containsKey("extra_scroll_query_support")) {
                        if (outputParams != null && (outputParams instanceof Bundle)) {
                            ((Bundle) outputParams).putBoolean("extra_supported", true);
                        }
                    }
                    if (scrollView != null && bundle.containsKey("extra_bottom_height")) {
                        int bottomHeight = bundle.getInt("extra_bottom_height");
                        scrollView.setScrollBottomHeight(bottomHeight);
                    }

                }
            }
                break;
            // 背景色
            case 15: {
                if (inputParams instanceof Bundle) {
                    Bundle bundle = (Bundle) inputParams;
                    // Each color is applied only when its key is present and the scroll view
                    // exists.
                    if (scrollView != null && bundle.containsKey("page_bgColor")) {
                        scrollView.setBgColor(bundle.getInt("page_bgColor"));
                    }
                    if (scrollView != null && bundle.containsKey("extral_bgColor")) {
                        scrollView.setExtralColor(bundle.getInt("extral_bgColor"));
                    }
                }
                break;
            }
        }
    }

    public final void notifyScaleEnd(float scale) {
        if (listener != null) {
            listener.onScaleEnd(scale);
        }
    }

    public String getVersion() {
        return null;
    }

    @Override
    public boolean isDocumentTop() {
        // The document counts as at the top when no scroll view exists; while the slide view
        // shows, it never does.
        boolean isTop = (scrollView != null ? scrollView.isTitleVisible() : true);
        return (viewState == 1 ? false : isTop);
    }

    @Override
    public synchronized void openBook(String path, String extra) {
        // Settings and flags are reset before the new load starts, so stale state from an earlier
        // document is not reused.
        engine.reset();
        opened = false;
        finished = false;
        startLoad(path, true);
    }

    @Override
    public void setActivity(Activity act) {
        activity = act;
        engine.setActivity(activity);
        // The initial view size is the whole display, until action 3 supplies the real one.
        viewWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        viewHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public void setLibsPath(String nativelibPath, String filelibPath) {
        engine.setNativeLibPath(nativelibPath);
        engine.setFileLibPath(filelibPath);
    }

    @Override
    public void setListener(IReaderCallbackListener callbackListener) {
        listener = callbackListener;
    }

    public void setMainView(View view) {
    }

    public void setNightMode(boolean enabled) {
        nightMode = enabled;
    }

    @Override
    public synchronized void setRootView(View view) {
        // An existing document is kept, so a second root view reuses it.
        if (document == null) document = new PPTCodec(engine, this);
        viewState = 0;
        container = (FrameLayout) view;
        scrollView = new PPTScrollView(this);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        // Uses the size from setActivity or action 3 if either ran first; otherwise both are still
        // 0.
        scrollView.setViewSize(viewWidth, viewHeight);
        container.addView(scrollView);
    }

    @Override
    public synchronized void toFinish() {
        // Puts back the orientation that the slide view replaced, when one was saved.
        if (savedOrientation != -2) {
            activity.setRequestedOrientation(savedOrientation);
        }
        opened = false;
        finished = true;
        errorListener = null;
        if (document != null) document.flush();
        if (bitmapCreator != null) {
            bitmapCreator.release();
            bitmapCreator = null;
        }
        cancelLoad();
        thread = null;
        if (pageLoader != null) {
            // Stopping the loader takes three steps: clear its running flag, drop queued work,
            // then queue a page with index -1 as the signal to end.
            pageLoader.running.set(false);
            pageLoader.cancelPending();
            // 放入页码为-1的任务以结束加载
            PPTPage stopTask = new PPTPage();
            stopTask.setPageIndex(-1);
            pageLoader.queue.offer(stopTask);
            pageLoader.listener = null;
            pageLoader = null;
        }
        if (pageCache != null) {
            pageCache.release(false);
            pageCache = null;
        }
        // Views are removed from the container before release, so no released view stays attached.
        if (container != null) {
            container.removeView(scrollView);
            container.removeView(slideView);
        }
        if (scrollView != null) {
            scrollView.release();
        }
        if (slideView != null) {
            slideView.release();
        }
        container = null;
        scrollView = null;
        slideView = null;
        // Every reference to the host is dropped, so no further callbacks reach it.
        activity = null;
        listener = null;
        document = null;
    }

}
