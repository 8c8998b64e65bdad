/*
 * Wraps a Scroller so that its interpolator can be set later: setInterpolator swaps in a fresh
 * Scroller, and every other method forwards to whichever Scroller is current at the time of the
 * call.
 */
package com.mivarex.prescreen;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller whose interpolator can be changed between scrolls; android.widget.Scroller takes it only
 * at construction, so a new one is made for each interpolator.
 */
public class LauncherScroller {

    private final Context mContext;
    /**
     * Not final, because setInterpolator replaces it.
     */
    private Scroller mScroller;

    public LauncherScroller(Context context) {
        mContext = context;
        // Without an interpolator argument, Scroller uses its default one until setInterpolator is
        // called.
        mScroller = new Scroller(context);
    }

    public void setInterpolator(Interpolator interpolator) {
        // A new Scroller starts finished, so any scroll still running on the old one is dropped;
        // set the interpolator before startScroll.
        mScroller = new Scroller(mContext, interpolator);
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mScroller.startScroll(startX, startY, dx, dy, duration);
    }

    public boolean computeScrollOffset() {
        return mScroller.computeScrollOffset();
    }

    public int getCurrX() {
        return mScroller.getCurrX();
    }

    public int getCurrY() {
        return mScroller.getCurrY();
    }

    public int getFinalX() {
        return mScroller.getFinalX();
    }

    public boolean isFinished() {
        return mScroller.isFinished();
    }

    public void abortAnimation() {
        mScroller.abortAnimation();
    }
}
