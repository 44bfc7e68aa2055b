/*
 * Serves a pptx deck to a host that drives it with numbered doAction codes and lifecycle calls,
 * and answers through IReaderCallbackListener with numbered callbackAction calls. setRootView
 * builds the PageDocument and SlideEditView that every later call works on, so openBook depends on
 * it having run first. openBook reads the file on a worker thread and posts the outcome to
 * onOpened on the main thread, which reports the result and hands this reader to the view. The
 * package-private flags and saved position are shared state: doAction writes them, and the view
 * and GestureListener read them. The view calls the package-private on* methods to forward page
 * changes, gestures and selections to the host.
 */
package com.quaviza.slide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.LorriLor.FileTypes;
import com.quaviza.common.ErrorFormatter;
import com.quaviza.common.ResultCode;
import com.quaviza.engine.DisplayConfig;
import com.quaviza.util.PathUtil;
import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import java.io.InterruptedIOException;

/**
 * The pptx reader behind IReader: shows the deck in one SlideEditView, opens it off the main
 * thread, maps the host's actions to the view and reports to the host with the same numbered
 * calls as the ppt reader.
 */
public final class EditorCallback implements IReader {
    /**
     * Only used to name the "realtype" sent with the open result.
     */
    public int fileType = 2;
    /**
     * Both flags come from action 31; GestureListener reads them before a long press selects text,
     * and isEditable returns the edit flag.
     */
    boolean selectionEnabled = false;
    boolean textEditEnabled = false;
    /**
     * Filled by action 7 and left for the view, which gets this reader in onOpened.
     */
    boolean restorePending = false;
    int savedPosition = 0;
    float savedScale = 1.0f;
    private final DisplayConfig engine = new DisplayConfig();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IReaderCallbackListener listener = null;
    private Activity activity = null;
    private FrameLayout container = null;
    private PageDocument document = null;
    private SlideEditView slideView = null;
    private int viewWidth = 0;
    private int viewHeight = 0;
    // 加密参数(316)
    Object encryptParams = null;
    /**
     * Becomes true only after a successful open; action 3 uses it to pick between goToPage and
     * setPageSize.
     */
    private boolean opened = false;
    /**
     * Set by toFinish so a late open result is dropped.
     */
    private boolean finished = false;

    @Override
    public void doAction(int actionCode, Object inputParams, Object outputParams) {
        // Parameters that are not Bundles become null, so each case checks before reading or
        // writing them.
        Bundle in = inputParams instanceof Bundle ? (Bundle) inputParams : null;
        Bundle out = outputParams instanceof Bundle ? (Bundle) outputParams : null;
        switch (actionCode) {
            // 是否支持缩放
            case 1:
                if (out != null) out.putBoolean("scale", true);
                break;
            // 视图尺寸: an open document keeps its current page
            case 3:
                if (in != null) {
                    viewWidth = in.getInt("view_width");
                    viewHeight = in.getInt("view_height");
                    if (slideView == null) break;
                    if (opened) slideView.goToPage(viewWidth, viewHeight);
                    else slideView.setPageSize(viewWidth, viewHeight);
                }
                break;
            // 恢复阅读位置, applied when the document has opened
            case 7:
                if (in != null) {
                    savedPosition = in.getInt("Position");
                    savedScale = in.getFloat("Scale");
                    // Bundle.getFloat gives 0 for a missing key, so a missing or non-positive
                    // scale becomes 1; a Position of -1 becomes 0, the first page.
                    if (savedScale <= 0) savedScale = 1;
                    if (savedPosition == -1) savedPosition = 0;
                    restorePending = true;
                }
                break;
            // 保存阅读位置
            case 8:
                if (slideView != null && out != null) slideView.saveState(out);
                break;
            // 背景色
            case 15:
                if (in != null && slideView != null) {
                    if (in.containsKey("page_bgColor")) slideView.setBgColor(in.getInt("page_bgColor"));
                    if (in.containsKey("extral_bgColor")) slideView.setExtralColor(in.getInt("extral_bgColor"));
                }
                break;
            // 选择与编辑权限
            case 31:
                if (in != null) {
                    selectionEnabled = in.getBoolean("selection");
                    textEditEnabled = in.getBoolean("edit");
                }
                break;
            // 部分屏幕滚动设置
            case 58:
                if (in != null) {
                    if (slideView != null && in.containsKey("extra_title_height")) {
                        slideView.setScrollInitHeight(in.getInt("extra_title_height"));
                    }
                    // Only the presence of the query key matters; its value is never read.
                    if (in.containsKey("extra_scroll_query_support") && out != null) {
                        out.putBoolean("extra_supported", true);
                    }
                    if (slideView != null && in.containsKey("extra_bottom_height")) {
                        slideView.setScrollBottomHeight(in.getInt("extra_bottom_height"));
                    }
                }
                break;
            // 跳转页码
            case 307:
                if (in != null && slideView != null) slideView.scrollToPage(in.getInt("progress"));
                break;
            // 是否支持加密文档
            case 312:
                if (out != null) out.putBoolean("encryptEnabled", true);
                break;
            // The parameters are kept exactly as given, even when they are not a Bundle.
            case 316:
                encryptParams = inputParams;
                break;
            // 搜索: empty text clears the highlight
            case 400:
                if (in != null && slideView != null) slideView.setSearchText(in.getString("text"));
                break;
            // 进入编辑
            case 401:
                if (slideView != null) slideView.enterEditMode(out);
                break;
            // 结束编辑
            case 402:
                if (slideView != null) slideView.stopEditing();
                break;
            // 选区样式
            case 403:
                if (in != null && slideView != null) {
                    // One gravity, 0 when absent, is applied to both handles.
                    int gravity = in.getInt("gravity");
                    if (in.containsKey("select_bg_color")) slideView.setSelectBgColor(in.getInt("select_bg_color"));
                    if (in.containsKey("select_bar")) slideView.setSelectBarBitmap((Bitmap) in.getParcelable("select_bar"));
                    if (in.containsKey("start_handle")) slideView.setStartHandleBitmap((Bitmap) in.getParcelable("start_handle"), gravity);
                    if (in.containsKey("end_handle")) slideView.setEndHandleBitmap((Bitmap) in.getParcelable("end_handle"), gravity);
                }
                break;
            // 阅读器版本
            case 10000:
                if (out != null) out.putString("version", "10.0.5.004");
                break;
            // 阅读器名称
            case 10001:
                if (out != null) out.putString("name", "EditorCallback");
                break;
            // 返回键: ends editing or selecting first
            case 20000:
                if (out != null) {
                    // Any non-idle state counts as editing; handleBack true tells the host the
                    // back press was used here.
                    boolean editing = slideView != null && !slideView.isIdleMode();
                    if (editing) slideView.stopEditing();
                    out.putBoolean("handleBack", editing);
                }
                break;
        }
    }

    @Override
    public boolean isDocumentTop() {
        // With no view yet the reader reports itself at the top.
        return slideView == null || slideView.isAtTop();
    }

    /** Opens the file on its own thread; the result reaches the host from the main thread. */
    @Override
    public void openBook(final String filePath, String fileExtension) {
        engine.reset();
        opened = false;
        finished = false;
        // The document is captured now so onOpened can tell whether the result belongs to the
        // document still shown.
        final PageDocument doc = document;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultCode code = ResultCode.SUCCESS;
                // The message stays this description on success and is replaced by the formatted
                // throwable on failure.
                String message = "open:" + PathUtil.describe(filePath);
                try {
                    doc.open(filePath);
                } catch (InterruptedIOException e) {
                    code = ResultCode.INTERRUPTED;
                } catch (Throwable t) {
                    code = ResultCode.OPEN_FAILED;
                    message = ErrorFormatter.format(t);
                }
                final ResultCode result = code;
                final String errorMessage = message;
                // The listener and the view are used from the main thread, so the result is handed
                // over there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOpened(doc, result, errorMessage);
                    }
                });
            }
        }, "PPTXOpen").start();
    }

    private void onOpened(PageDocument doc, ResultCode code, String message) {
        // A result arriving after toFinish, or for a document replaced by another setRootView, is
        // ignored.
        if (finished || doc != document) return;
        // A file that opens without error but has zero pages is still a failure: the code becomes
        // OPEN_FAILED before 210 and 19 are sent.
        if (code.isError() || doc.getPageCount() <= 0) {
            if (!code.isError()) code = ResultCode.OPEN_FAILED;
            if (listener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("errcode", code.getCode());
                bundle.putString("errmsg", message);
                listener.callbackAction(210, bundle, null);
            }
            reportResult(code);
            return;
        }
        opened = true;
        reportResult(ResultCode.SUCCESS);
        if (listener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("totalpage", doc.getPageCount());
            bundle.putBoolean("finish", true);
            // The page count travels in the output bundle, with an empty input bundle.
            listener.callbackAction(303, new Bundle(), bundle);
        }
        slideView.restoreState(this);
    }

    private void reportResult(ResultCode code) {
        if (listener == null) return;
        Bundle bundle = code.toBundle();
        bundle.putString("realtype", FileTypes.getTypeName(fileType));
        // The numeric code is sent both inside the bundle and as the third argument.
        listener.callbackAction(19, bundle, code.getCode());
    }

    @Override
    public void setLibsPath(String libPath, String dataPath) {
        engine.setNativeLibPath(libPath);
        engine.setFileLibPath(dataPath);
    }

    @Override
    public void setActivity(Activity act) {
        activity = act;
        engine.setActivity(act);
        // The view size starts at the full screen until action 3 gives the real one.
        viewWidth = act.getWindowManager().getDefaultDisplay().getWidth();
        viewHeight = act.getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public void setListener(IReaderCallbackListener callbackListener) {
        listener = callbackListener;
    }

    @Override
    public void setRootView(View rootView) {
        // The root view must be a FrameLayout, or this cast throws. The document's listener is the
        // view, so rendered pages reach it.
        container = (FrameLayout) rootView;
        document = new PageDocument(engine);
        slideView = new SlideEditView(engine, document, this);
        document.setListener(slideView);
        slideView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The size is the screen size from setActivity unless action 3 came earlier; with neither
        // it is 0 by 0.
        slideView.setPageSize(viewWidth, viewHeight);
        container.addView(slideView);
    }

    /** Stops the open, takes the view out of the root and releases the view and the document. */
    @Override
    public void toFinish() {
        // Setting finished first makes any open result still queued on the main handler return
        // early in onOpened.
        finished = true;
        opened = false;
        // Cancelling the engine lets an open in progress stop at its next check instead of
        // building every slide.
        engine.cancel();
        if (slideView != null) {
            if (container != null) container.removeView(slideView);
            slideView.release();
        }
        if (document != null) document.close();
        container = null;
        slideView = null;
        document = null;
        activity = null;
        listener = null;
    }

    /** Sends the page in view (1-based) as the ppt reader does, and 14 on the last page. */
    void onPageChanged(int page, int pageCount) {
        if (listener == null) return;
        Bundle bundle = new Bundle();
        // Pages arrive 0-based and go out 1-based: page 4 of 5 sends cur_page 5, and since 5
        // equals the count and the count exceeds 1, code 14 follows; a one-page deck never gets
        // 14.
        bundle.putInt("cur_page", page + 1);
        bundle.putInt("page_count", pageCount);
        if (slideView != null) bundle.putBoolean("enable_seek", slideView.isScrollable());
        listener.callbackAction(1, bundle, null);
        if (page + 1 == pageCount && pageCount > 1) listener.callbackAction(14, null, null);
    }

    void onTap(int x, int y) {
        if (listener != null) listener.onSingleTap(x, y);
    }

    void onScrollOffsetChanged(Bundle bundle) {
        if (listener != null) listener.callbackAction(50, bundle, null);
    }

    void onDragScroll(float ratio) {
        if (listener != null) listener.onScrollBegin(ratio);
    }

    void onFlingScroll(float ratio) {
        if (listener != null) listener.onScroll(ratio);
    }

    void onScrollStopped(float ratio) {
        if (listener != null) listener.onScrollEnd(ratio);
    }

    void onSelectionChanged(RectF bounds, String text, boolean editable, boolean fromEdit) {
        if (listener == null) return;
        Bundle bundle = new Bundle();
        // The selection bounds go out as four separate floats, with the text and whether it can be
        // edited, under code 410.
        bundle.putFloat("left", bounds.left);
        bundle.putFloat("top", bounds.top);
        bundle.putFloat("right", bounds.right);
        bundle.putFloat("bottom", bounds.bottom);
        bundle.putString("text", text);
        bundle.putBoolean("edit", editable);
        listener.callbackAction(410, bundle, null);
    }

    void onHighlightChanged(boolean changed, boolean redraw) {
        if (listener == null) return;
        Bundle bundle = new Bundle();
        bundle.putBoolean("changed", changed);
        // Only the changed flag reaches the host, under code 411.
        listener.callbackAction(411, bundle, null);
    }

    void dismissPopup() {
        if (listener != null) listener.callbackAction(412, null, null);
    }

    void showToast(String text) {
        // With no activity, before setActivity or after toFinish, the toast is skipped.
        if (activity != null) Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    boolean isEditable() {
        return textEditEnabled;
    }
}
