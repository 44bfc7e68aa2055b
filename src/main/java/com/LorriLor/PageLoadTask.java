/*
 * Opens or reloads reader.document on a background thread and hands the result to the UI thread
 * through onProgressUpdate. doInBackground opens the path in values[0] when loading is true, and
 * otherwise reloads. On success it builds the page loader and page cache, sizes the scroll view,
 * attaches it as listener, starts the render thread and publishes the code. Progress is published
 * only for FORMAT_07, success, or a missing activity. So encrypted files, failed opens and
 * cancellations never reach onProgressUpdate, and finishLoad is not called on those paths.
 */
package com.LorriLor;

import android.os.AsyncTask;
import android.os.Bundle;

final class PageLoadTask extends AsyncTask {

    private LorriLor reader;
    /**
     * True opens the file at the given path; false reloads the document that is already open.
     */
    boolean loading = true;


    PageLoadTask(LorriLor reader) {
        this.reader = reader;
    }

    @Override
    protected final void onProgressUpdate(Object[] values) {
        // The single value published is the ResultCode.
        com.quaviza.common.ResultCode code = (com.quaviza.common.ResultCode)values[0];
        // FORMAT_07 is retried through the error listener when there is one; without it the code is
        // reported as an error instead.
        if (code == com.quaviza.common.ResultCode.FORMAT_07)
        {
            if (this.reader.errorListener == null)
            {
                LorriLor.reportResult(reader, code);
                this.reader.notifyError(code, "unsupported to try to 07Format file");
            }
            else {
                this.reader.errorListener.onError(0);
            }
        }
        else if ((this.reader.document == null) || (this.reader.activity == null))
        {
            // The message records which of the two is null.
            String str = "codeNull:" + (this.reader.document == null) + ",activityNull:" + (this.reader.activity == null);
            this.reader.notifyError(com.quaviza.common.ResultCode.INTERNAL_ERROR, str);
            LorriLor.reportResult(this.reader, com.quaviza.common.ResultCode.INTERNAL_ERROR);
        } else {
            // reloadDocument runs first because it needs the page cache that doInBackground
            // created.
            if (this.reader.scrollView != null) {
                this.reader.scrollView.reloadDocument();
                this.reader.opened = true;
                this.reader.notifyRefresh();
            }
            LorriLor.reportResult(this.reader, com.quaviza.common.ResultCode.SUCCESS);
        }

        this.reader.finishLoad();
    }

    @Override
    protected final Object doInBackground(Object[] values) {
        com.quaviza.common.ResultCode code = com.quaviza.common.ResultCode.SUCCESS;
        if (reader.document != null) {
            if (this.loading)
            {
                // values[0] is the file path.
                code = reader.document.open((String)values[0]);
                if (code == com.quaviza.common.ResultCode.ENCRYPTED)
                {
                    reader.fileType = 3;
                    if (reader.listener != null)
                    {
                        Bundle bundle = new Bundle();
                        // The listener fills the bundle: encrypt_support true reports
                        // NEED_PASSWORD, and anything else reports an ENCRYPTED error. With no
                        // listener, nothing is reported.
                        reader.listener.callbackAction(312, null, bundle);
                        if (bundle.getBoolean("encrypt_support", false))
                            LorriLor.reportResult(reader, com.quaviza.common.ResultCode.NEED_PASSWORD);
                        else
                        {
                            reader.notifyError(com.quaviza.common.ResultCode.ENCRYPTED, "ui unsupported to input pwd");
                            LorriLor.reportResult(reader, com.quaviza.common.ResultCode.ENCRYPTED);
                        }
                    }
                    return null;
                }
                if (code == com.quaviza.common.ResultCode.FORMAT_07)
                {
                    // The document is closed before publishing, so the FORMAT_07 handling starts
                    // with no open document.
                    reader.document.close();
                    publishProgress(new Object[] { code });
                    return null;
                }
            }
            else if (reader.document != null)
                reader.document.reload();
            // Cancellation is checked only after the open or reload has completed.
            if (isCancelled())
                reader.document.close();
            else
                if ((reader.activity != null))
                {
                    int pageCount = reader.document.getPageCount();
                    // Fails when the open returned an error, when there are no pages or when there
                    // is no scroll view. The document is closed, and OPEN_FAILED is reported when
                    // the code itself was not an error.
                    if ((code.isError()) || (pageCount <= 0) || (reader.scrollView == null))
                    {
                        reader.document.close();
                        String message = "err:" + code + ",count:" + pageCount + ",viewNull:" + (reader.scrollView == null) + "，lastMsg:" + reader.document.errorMessage;
                        reader.notifyError(com.quaviza.common.ResultCode.INTERNAL_ERROR, message);
                        LorriLor.reportResult(reader, code.isError() ? code : com.quaviza.common.ResultCode.OPEN_FAILED);
                    }
                    else
                    {
                        // The loader and cache must exist before the view size and listener are
                        // set, and the render thread starts before the UI is notified.
                        reader.pageLoader = new PageLoader(reader.document);
                        reader.pageCache = new PageCacheManager(reader.pageLoader, reader.document.getPageCount());
                        reader.scrollView.setViewSize(reader.viewWidth, reader.viewHeight);
                        reader.pageLoader.setListener(reader.scrollView);
                        PageLoader pageLoader = reader.pageLoader;
                        pageLoader.running.set(true);
                        pageLoader.thread = new Thread(pageLoader, "PPTRender");
                        // Minimum priority so that rendering yields to other threads.
                        pageLoader.thread.setPriority(Thread.MIN_PRIORITY);
                        pageLoader.thread.start();
                        publishProgress(new Object[] { code });
                    }

                } else {
                    // The document is closed, but the code is still published; onProgressUpdate
                    // then reports INTERNAL_ERROR because the activity is null.
                    reader.document.close();
                    publishProgress(new Object[] { code });
                }
        }
        return null;
    }
}
