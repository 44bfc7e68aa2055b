/*
 * Drives a SlideEditView in Robolectric tests: it opens a pptx through the inherited host, takes
 * the view as the root's first child, and feeds it synthetic taps, drags, pinches and long
 * presses. show must run before attach, drawn or any gesture, since they all read the view field.
 * Gestures idle the main looper between events with later(), so timed handlers run as they would
 * on a device. drawn() polls until every visible page image is current, then returns a shot of the
 * root.
 */
package com.quaviza.slide;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.TalmeTix.Host;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The host of the view tests: a pptx open through TalmeTix, fingers on its SlideEditView, drawn pages. */
final class ViewHost extends Host {
    SlideEditView view;
    /**
     * Set on each ACTION_DOWN and reused for the rest of that gesture, so all its events share one
     * down time.
     */
    private long downTime;

    ViewHost(Bundle options31) throws Exception {
        // A null bundle skips the action, leaving the reader's defaults.
        if (options31 != null) reader.doAction(31, options31, null);
    }

    ViewHost show(File file) throws Exception {
        open(file, "pptx");
        await("19");
        view = (SlideEditView) root.getChildAt(0);
        return this;
    }

    /** Puts the root in the activity's window and gives the window focus, as a keyboard needs. */
    void attach() {
        activity.setContentView(root);
        later(0);
        ((ShadowViewRootImpl) Shadow.extract(view.getViewRootImpl())).callWindowFocusChanged(true);
    }

    /** Draws the root once every page in view has an image of its slide as it is now. */
    Bitmap drawn() throws Exception {
        // Polls every 20 ms of idling and gives up after 20 seconds of wall time.
        for (long end = System.currentTimeMillis() + 20000; ; idle(20)) {
            boolean done = true;
            // Height of one page's slot, scaled by zoom: a 480 px wide view at zoom 1 gives (360 +
            // 10) * 1 = 370.
            float slot = (view.getViewWidth() * 0.75f + 10) * view.zoomScale;
            for (int i = 0; i < view.document.getPageCount(); i++) {
                float top = i * slot - view.getScrollY();
                // A page wholly above or below the viewport counts as done, so only visible pages
                // are waited for.
                done &= top >= view.getViewHeight() || top + slot <= 0
                        || view.document.getPage(i).isCurrent(view.getPageWidth(), view.getPageHeight());
            }
            // The shot is taken before the check, so the bitmap returned matches the pass that
            // found every page current.
            Bitmap bitmap = shot(root, view.getViewWidth(), view.getViewHeight());
            if (done) return bitmap;
            if (System.currentTimeMillis() > end) throw new AssertionError("pages not drawn");
        }
    }

    static void later(long millis) {
        // Runs the main looper's tasks that fall due within the given time.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        later(0);
    }

    /** A finger from (x, y0) to (x, y1) in steps of stepMillis, lifted where it stops. */
    void drag(float x, float y0, float y1, long stepMillis) {
        touch(MotionEvent.ACTION_DOWN, x, y0);
        for (int i = 1; i <= 10; i++) {
            later(stepMillis);
            // Ten evenly spaced moves: from y 100 to 600 they land at 150, 200, … 600.
            touch(MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x, y1);
    }

    /** Two fingers on the row y = 400, their distance going from span0 to span1. */
    void pinch(float span0, float span1) {
        fingers(MotionEvent.ACTION_DOWN, 1, span0);
        // The second finger, pointer index 1, goes down while the first stays down.
        fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, span0);
        for (int i = 1; i <= 10; i++) {
            later(20);
            fingers(MotionEvent.ACTION_MOVE, 2, span0 + (span1 - span0) * i / 10);
        }
        fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, span1);
        fingers(MotionEvent.ACTION_UP, 1, span1);
    }

    private void fingers(int action, int count, float span) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit symmetrically about x = 240: a span of 200 puts them at 140 and 340.
            coords[i].x = 240 + (i == 0 ? -span : span) / 2;
            coords[i].y = 400;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // 800 ms is held, longer than Android's default long-press timeout of 500 ms.
        later(800);
        touch(MotionEvent.ACTION_UP, x, y);
    }
}
