/*
 * Slides a menu panel in and out horizontally over a root layout, with a dimming mask view behind
 * it that fades in on show and is hidden on dismiss. setMenuView must run first: it adds the mask
 * to the root view, adds the menu as this view's child, adds this view to the root, and after
 * layout scrolls the content off by the screen width. show and dismiss start a Scroller animation,
 * and computeScroll advances it frame by frame while keeping mIsMoving current. Tapping the mask
 * dismisses the panel, and each dismiss notifies the OnDismissListener.
 */
package com.mivarex.prescreen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.util.Utils;

/**
 * Class Introduction: BSSettingsView
 * 设置的滑动View
 **/
public class BSSettingsView extends LinearLayout {

    private static final String TAG = "VIEW";

    /**
     * Menu panel added as this layout's only child in setMenuView.
     */
    private View mMenuView;
    /**
     * Full-size overlay created in attachToContentView; it stays null until setMenuView runs, and
     * switchMaskView uses it, so show and dismiss need setMenuView called first.
     */
    private View mMaskView;

    private Context mContext;
    private Scroller mScroller = null;

    /**
     * Scroll distance for show and dismiss; it starts at 7/9 of the screen width and is replaced
     * by the menu's laid-out width once layout has run.
     */
    private int mMenuWidth = 0;
    private int mScreenWidth = 0;

    // 当前View是否正在移动
    private boolean mIsMoving = false;
    // 当前View是否正在显示
    private boolean mShow = false;
    // 动画持续时间
    private int mDuration = 400;

    private OnDismissListener mOnDismissListener;

    public BSSettingsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BSSettingsView(Context context) {
        this(context, null);
    }

    public BSSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public static BSSettingsView create(Context context) {
        return new BSSettingsView(context);
    }

    private void init(Context context) {
        mContext = context;
        // Focus goes to this view only when no descendant takes it.
        setDescendantFocusability(LinearLayout.FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        mScroller = new Scroller(context);
        mScreenWidth = Utils.getScreenWidthAndHeight(context)[0];
        // Example: a 1080-pixel-wide screen gives 1080 * 7 / 9 = 840.
        mMenuWidth = mScreenWidth * 7 / 9;
    }

    /**
     * The root passed in must be a ViewGroup; its own layout params are replaced with MATCH_PARENT
     * ones, which the mask then reuses so it covers the whole root.
     */
    private void attachToContentView(Context context, View view) {
        ViewGroup contentView = (ViewGroup) view;
        mMaskView = new View(context);
        mMaskView.setBackgroundColor(mContext.getResources().getColor(R.color.bs_prescreen_settings_shadow));
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(layoutParams);
        contentView.addView(mMaskView, contentView.getLayoutParams());
        mMaskView.setVisibility(View.GONE);
        // Being clickable, the mask takes taps that would otherwise reach views under the panel; a
        // tap closes the panel only while it is shown.
        mMaskView.setClickable(true);
        mMaskView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isShow()) {
                    dismiss();
                }
            }
        });
    }

    /**
     * Needs layout params to exist already, so it is only usable after this view has been added to
     * a parent; it also changes the distance later animations scroll.
     */
    public void setMenuWidth(int menuWidth) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = menuWidth;
        mMenuWidth = menuWidth;
        layoutParams.height = LayoutParams.MATCH_PARENT;
        setLayoutParams(layoutParams);
    }

    /**
     * The mask is added to the root before this view, so this view is drawn above the mask.
     */
    public void setMenuView(Context context, View menuView, View rootView) {
        attachToContentView(context, rootView);
        mMenuView = menuView;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
                .MATCH_PARENT);
        addView(mMenuView, layoutParams);
        // post defers the work until after layout, when getWidth returns the real width; scrolling
        // by the screen width then moves the menu out of sight before any show.
        mMenuView.post(new Runnable() {

            @Override
            public void run() {
                mMenuWidth = mMenuView.getWidth();
                scrollTo(mScreenWidth, 0);
            }
        });

        ViewGroup contentView = (ViewGroup) rootView;
        contentView.addView(BSSettingsView.this);
        // The cast assumes the root is a FrameLayout; any other parent type throws
        // ClassCastException here.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = android.view.Gravity.LEFT;
        params.leftMargin = 0;
        setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // While shown, ACTION_DOWN is consumed, so touches on the panel do not fall
                // through to views below it; all other cases use the default handling.
                if (isShow()) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public void show() {
        // Returns early only when already shown and idle; during an animation it restarts the show
        // scroll.
        if (isShow() && !mIsMoving) {
            return;
        }
        // Example: with mMenuWidth 840, scrollX runs from 840 to 0 over 400 ms.
        startScroll(mMenuWidth, (-mMenuWidth), mDuration);
        switchMaskView(true);
        mShow = true;
    }

    private void switchMaskView(boolean isShow) {
        if (isShow) {
            mMaskView.setVisibility(View.VISIBLE);

            // The mask fades from transparent to opaque over the same 400 ms as the slide.
            Animation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(mDuration);
            mMaskView.startAnimation(alphaAnimation);
        } else {
            // On dismiss the mask disappears at once, with no fade.
            mMaskView.setVisibility(View.GONE);
        }
    }

    public void dismiss() {
        if (!isShow() && !mIsMoving) {
            return;
        }
        // Starts from the current offset, so from a fully shown panel (scrollX 0) it ends at
        // mMenuWidth.
        startScroll(getScrollX(), mMenuWidth, mDuration);

        switchMaskView(false);
        mShow = false;
        // The listener is called as soon as the closing animation starts, not when it finishes.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    public boolean isShow() {
        return mShow;
    }

    @Override
    public void computeScroll() {
        // Called during drawing; while the scroller is still running, each frame applies its
        // position and postInvalidate requests the next frame, so the animation keeps going until
        // computeScrollOffset returns false.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
            mIsMoving = true;
        } else {
            mIsMoving = false;
        }
        super.computeScroll();
    }

    public void startScroll(int startX, int dx, int duration) {
        Log.d(TAG, "startScroll()");
        mIsMoving = true;
        mScroller.startScroll(startX, 0, dx, 0, duration);
        // invalidate starts the drawing pass that calls computeScroll.
        invalidate();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public interface OnDismissListener {
        void onDismiss();
    }

}
