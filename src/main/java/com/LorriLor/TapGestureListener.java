/*
 * Gesture callbacks for PPTScrollView in which only onSingleTapUp changes anything; the double tap
 * is consumed and the other callbacks report nothing handled. A tap made while scrolled below the
 * top switches scrollOffset between 0 and -scrollInitHeight and sends the new value to the reader
 * in a bundle.
 */
package com.LorriLor;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class TapGestureListener extends GestureDetector.SimpleOnGestureListener
{

    private PPTScrollView view;

    TapGestureListener(PPTScrollView view)
    {
        this.view = view;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent ev)
    {
        return true;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent ev)
    {
        return false;
    }

    @Override
    public final boolean onDown(MotionEvent ev)
    {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent ev)
    {
    }

    @Override
    public final boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent ev)
    {
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent ev)
    {
        return false;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent ev)
    {
        int scrollY = view.getScrollY();
        // Only when scrolled past scrollY 0; inside the band or at the top, a tap does nothing
        // here.
        if (scrollY > 0 )
        {
            // toggle the title area between shown and hidden
            float y = ((Float.compare(view.scrollOffset, 0.0F) == 0) ? -view.scrollInitHeight : 0.0F);
            Bundle bundle = new Bundle();
            bundle.putFloat("touch_x", 0.0F);
            bundle.putFloat("touch_y", y);
            bundle.putFloat("touch_ratio", 0.0F);
            view.reader.notifyBundle(bundle);
            view.scrollOffset = y;
        }
        return true;
    }
}
