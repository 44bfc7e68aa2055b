/*
 * Stops the host scroll view's scroller if it is still animating, and does nothing when there is
 * no scroller.
 */
package com.LorriLor;

final class ScrollAbortTask implements Runnable
{
    private PPTScrollView host;

    ScrollAbortTask(PPTScrollView scrollView)
    {
        this.host = scrollView;
    }

    @Override
    public final void run()
    {
        if ((this.host.scroller != null) && (!this.host.scroller.isFinished())) {
            this.host.scroller.abortAnimation();
        }
    }
}
