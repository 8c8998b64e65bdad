/*
 * Records the coordinates of every touch event that passes through dispatchTouchEvent, before
 * normal RecyclerView handling, and exposes them through getTouchPosition.
 */
package com.mivarex.prescreen.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Class Introduction: DragRecyclerView
 * 滑动的RecyclerView
 **/
public class DragRecyclerView extends RecyclerView {

    /**
     * Index 0 holds x and index 1 holds y, in this view's coordinates; each dispatched event
     * overwrites both.
     */
    private float[] mTouchPosition = new float[2];

    public DragRecyclerView(Context context) {
        this(context, null);
    }

    public DragRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mTouchPosition[0] = ev.getX();
        mTouchPosition[1] = ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    public float[] getTouchPosition() {
        // Returns the live array rather than a copy, so the caller sees the next event's values.
        return mTouchPosition;
    }
}
