// Stand-in for the vendor UI library (journeyui): a layout whose content, pulled down past the
// refresh height while it is at its top, starts a refresh; refreshComplete() puts it back.
package com.journeyui.commonui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {

    public interface OnPullToRefreshListener {
        boolean canPull();

        boolean canUp();

        boolean canLeftDrag();

        boolean canRightDrag();

        void onRefresh();
    }

    public interface OnHeaderUIListener {
        void onPull(boolean overRefreshHeight);

        void onRefreshBegin();

        void onRefreshComplete();
    }

    private final int mTouchSlop;
    private int mRefreshHeight;
    private View mHeaderView;
    private View mContentView;
    private OnHeaderUIListener mHeaderUIListener;
    private OnPullToRefreshListener mListener;
    private float mDownY;
    private float mDownX;
    private boolean mDragging;
    private boolean mRefreshing;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRefreshHeight(int height) {
        mRefreshHeight = height;
    }

    public void setHeaderView(View header) {
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        mHeaderView = header;
        addView(header);
        header.setTranslationY(-mRefreshHeight);
    }

    public void setOnHeaderUIListener(OnHeaderUIListener listener) {
        mHeaderUIListener = listener;
    }

    public void setOnPullToRefreshListener(OnPullToRefreshListener listener) {
        mListener = listener;
    }

    public void refreshComplete() {
        mRefreshing = false;
        moveContent(0);
        if (mHeaderUIListener != null) {
            mHeaderUIListener.onRefreshComplete();
        }
    }

    private View content() {
        if (mContentView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != mHeaderView) {
                    mContentView = getChildAt(i);
                    break;
                }
            }
        }
        return mContentView;
    }

    private void moveContent(float offset) {
        View content = content();
        if (content != null) {
            content.setTranslationY(offset);
        }
        if (mHeaderView != null) {
            mHeaderView.setTranslationY(offset - mRefreshHeight);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                float dx = Math.abs(ev.getX() - mDownX);
                View content = content();
                if (!mRefreshing && mListener != null && mListener.canPull() && dy > mTouchSlop
                        && dy > dx && (content == null || !content.canScrollVertically(-1))) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        // Half the finger's travel moves the content, so the pull feels resisted.
        float offset = Math.max(0, (ev.getY() - mDownY) / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveContent(offset);
                if (mHeaderUIListener != null) {
                    mHeaderUIListener.onPull(offset >= mRefreshHeight);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (offset >= mRefreshHeight && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    mRefreshing = true;
                    moveContent(mRefreshHeight);
                    if (mHeaderUIListener != null) {
                        mHeaderUIListener.onRefreshBegin();
                    }
                    mListener.onRefresh();
                } else {
                    moveContent(0);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
