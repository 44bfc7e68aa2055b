package com.quaviza.slide;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

// TODO skeleton
public final class EditorCallback implements IReader {
    public int fileType = 2;
    boolean selectionEnabled = false;
    boolean textEditEnabled = false;
    boolean restorePending = false;
    int savedPosition = 0;
    float savedScale = 1.0f;

    @Override
    public void doAction(int actionCode, Object inputParams, Object outputParams) {
    }

    @Override
    public boolean isDocumentTop() {
        return false;
    }

    @Override
    public void openBook(String filePath, String fileExtension) {
    }

    @Override
    public void setLibsPath(String libPath, String dataPath) {
    }

    @Override
    public void setActivity(Activity activity) {
    }

    @Override
    public void setListener(IReaderCallbackListener listener) {
    }

    @Override
    public void setRootView(View rootView) {
    }

    @Override
    public void toFinish() {
    }

    void onPageChanged(int page, int pageCount) {
    }

    void onTap(int x, int y) {
    }

    void onScrollOffsetChanged(Bundle bundle) {
    }

    void onDragScroll(float ratio) {
    }

    void onFlingScroll(float ratio) {
    }

    void onScrollStopped(float ratio) {
    }

    void onSelectionChanged(RectF bounds, String text, boolean editable, boolean fromEdit) {
    }

    void onHighlightChanged(boolean changed, boolean redraw) {
    }

    void dismissPopup() {
    }

    void showToast(String text) {
    }

    boolean isEditable() {
        return false;
    }
}
