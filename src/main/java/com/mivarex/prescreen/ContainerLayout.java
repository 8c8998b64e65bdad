/*
 * A container that slides one bound child horizontally between fully open (translationX 0) and
 * fully closed (translationX minus the width), fading that child and the background alpha
 * together. Movement comes either from outside, through startScrollFromLauncher or startScroll,
 * then onScroll and endScroll, or from this view's own touch handling. In that case
 * onInterceptTouchEvent decides when a horizontal drag starts, onTouchEvent follows the finger,
 * and on release velocityCompute picks the open or closed target, which LauncherScroller animates
 * through computeScroll. Each position change publishes a progress value to the scroll listener
 * and the remote overlay callback and stores it in mLastProgress, which later interception reads.
 * Touch handling calls isShowing on the back-press listener without a null check, so that listener
 * must be set before touches arrive.
 */
package com.mivarex.prescreen;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;

import com.mivarex.launcherlibrary.ILauncherOverlayCallback;
import com.mivarex.prescreen.ui.MyListView;

@SuppressWarnings({"ConstantConditions", "JavadocReference"})
public class ContainerLayout extends PrescreenRootView {

    private static final String TAG = "OverlayContainer";
    // In dp per second; the constructor scales it by density, e.g. at density 3 it becomes 1500
    // px/s, the speed above which a release counts as a fling.
    private static final int FLING_THRESHOLD_VELOCITY = 500;
    private static final int MIN_FLING_VELOCITY = 250;
    private static final int MIN_LENGTH_FOR_FLING = 25;
    protected static final int PAGE_SNAP_ANIMATION_DURATION = 750;
    private static final float RETURN_TO_ORIGINAL_PAGE_THRESHOLD = 0.33f;
    // A drag must cover more than this fraction of mWidth to count as significant, e.g. more than
    // 400 px when the width is 1000.
    private static final float SIGNIFICANT_MOVE_THRESHOLD = 0.4f;
    // The back key must come up before this long-press timeout passes for onBackPressed to fire.
    private static final long TAP_EVENT_DURATION = ViewConfiguration.getLongPressTimeout();
    protected static final int INVALID_POINTER = -1;
    private static final int MIN_SNAP_VELOCITY = 1500;
    // Raw pixels, not scaled by density as the velocity thresholds are.
    private static final int LAUNCHER_TOUCH_SLOP = 15;

    protected static final int TOUCH_STATE_REST = 0;
    protected static final int TOUCH_STATE_SCROLLING = 1;

    private static final int WHAT_KEY_DOWN = 1;

    protected float mDensity;
    private float mWidth;
    private int mFlingThresholdVelocity;
    protected int mMinFlingVelocity;
    protected int mMinSnapVelocity;

    // The last translationX set by onScrollX, after positive values are clamped to 0;
    // computeScrollHelper compares it with the scroller to skip frames that would not move.
    protected float mUnboundedScrollX;

    // The last progress published, from 0 (closed) to 1 (open). A value strictly between 0 and 1
    // makes any move start a drag, and any value below 1 makes interception take the gesture.
    private float mLastProgress;
    // Set only by updateStatusBar; on a closing snap, snapTo calls updateStatusBar(false) only
    // while this is true.
    private boolean isShowNavigationBar;

    private VelocityTracker mVelocityTracker;
    protected int mTouchState = TOUCH_STATE_REST; // The current touch state.
    protected int mActivePointerId = INVALID_POINTER;
    private int mMaximumVelocity;

    private ILauncherOverlayCallback mLauncherOverlayCallback;
    private String mKeyword;
    private View mBoundView;
    private MyListView mListView;

    private float mDownX;
    private float mDownY;
    protected int mTouchSlop;
    private float mDownTranslateX;

    private Interpolator mDefaultInterpolator;
    private LauncherScroller mScroller;
    private OnScrollListener mOnScrollListener;
    private OnBackPressListener mOnBackPressListener;
    private OnChildListener mOnChildListener;
    private Handler mKeyEventHandler;
    // True once the current gesture is judged vertical; until up or cancel, interception then
    // skips horizontal-drag detection.
    private boolean mTouchVertical;

    // prescreen_background is split into its alpha byte and its RGB so that the alpha can be
    // scaled by progress while the colour stays fixed.
    private int mBackgroundAlpha;
    private int mBackgroundColor;
    // Compared with pure white to decide whether status-bar updates are sent.
    private int mPrescreenBackgroundColor;

    private long mDownTime;

    public ContainerLayout(@NonNull Context context) {
        this(context, null);
    }

    public ContainerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContainerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ContainerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mDensity = getResources().getDisplayMetrics().density;

        // The velocity thresholds are given in dp/s and converted to px/s here.
        mFlingThresholdVelocity = (int) (FLING_THRESHOLD_VELOCITY * mDensity);
        mMinFlingVelocity = (int) (MIN_FLING_VELOCITY * mDensity);
        mMinSnapVelocity = (int) (MIN_SNAP_VELOCITY * mDensity);
        mTouchSlop = LAUNCHER_TOUCH_SLOP;
        mScroller = new LauncherScroller(getContext());
        setDefaultInterpolator(new ScrollInterpolator());
        // Used only as a timer: while a WHAT_KEY_DOWN message is pending, the back key went down
        // less than TAP_EVENT_DURATION ago. handleMessage does nothing with the message.
        mKeyEventHandler = new Handler(Looper.getMainLooper()){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        // The translucent colour drives the fading background; the opaque one is used only for the
        // white check.
        int backColor = getResources().getColor(R.color.prescreen_background,context.getTheme());
        mPrescreenBackgroundColor = getResources().getColor(R.color.prescreen_opaque_background, context.getTheme());
        // The unsigned shift yields an alpha from 0 to 255, e.g. 0x80FFFFFF gives 128.
        mBackgroundAlpha = (backColor >>> 24);
        mBackgroundColor = 0x00FFFFFF & backColor;
    }

    // snapTo puts this interpolator back on the scroller before every snap.
    protected void setDefaultInterpolator(Interpolator interpolator) {
        mDefaultInterpolator = interpolator;
        mScroller.setInterpolator(mDefaultInterpolator);
    }

    @Override
    public void computeScroll() {
        computeScrollHelper();
    }

    // While the scroller runs, applies its current X through onScrollX and invalidates, so that
    // computeScroll is called again on the next frame, and returns true. Returns false once the
    // animation has ended.
    private boolean computeScrollHelper() {
        if (mScroller.computeScrollOffset()) {
            // Don't bother scrolling if the page does not need to be moved
            if (mUnboundedScrollX != mScroller.getCurrX()
                    || getScrollY() != mScroller.getCurrY()) {
                final int currX = mScroller.getCurrX();
                onScrollX(currX);
            }
            invalidate();
            return true;
        }

        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain this view, because every scroll method translates and fades it.
        mBoundView = findViewById(R.id.bound_view);
    }

    public void updateKeyword(String keyword)
    {
        mKeyword = keyword;
    }


    public void setWidthAndTranslateX(float width, float translationX) {
        mWidth = width;
    }

    // Stops any running snap and stores the current translation as both the drag base and mDownX,
    // so that endScroll later measures its delta from this point.
    public void startScrollFromLauncher() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        mDownTranslateX = mBoundView.getTranslationX();
        mDownX = mDownTranslateX;
    }

    private MotionEvent generateDownEvent(float startX) {
        mDownTime = SystemClock.uptimeMillis();
        return MotionEvent.obtain(mDownTime,
                mDownTime, MotionEvent.ACTION_DOWN, startX, 0, 0);
    }

    private MotionEvent generateMoveEvent(float x) {
        final long uptime = SystemClock.uptimeMillis();
        return MotionEvent.obtain(mDownTime,
                uptime, MotionEvent.ACTION_MOVE, x, 0, 0);
    }

    private MotionEvent generateUpEvent(float x) {
        final long uptime = SystemClock.uptimeMillis();
        return MotionEvent.obtain(mDownTime,
                uptime, MotionEvent.ACTION_UP, x, 0 ,0);
    }

    // Stores the translation that onTouchEvent adds finger travel to.
    public void startScroll() {
        mDownTranslateX = mBoundView.getTranslationX();
    }

    // Maps progress to a translation: with width 1000, progress 1 gives 0, 0.5 gives -500 and 0
    // gives -1000. Values above 1 are clamped, values below 0 are not, and mUnboundedScrollX is
    // left unchanged.
    public void onScroll(float progress) {
        if (progress > 1f) {
            progress = 1f;
        }
        float transX = (progress - 1) * mWidth;
        mBoundView.setTranslationX(transX);
        int backColor = ((int) (mBackgroundAlpha * progress)) << 24;
        setBackgroundColor(backColor | mBackgroundColor);
        mBoundView.setAlpha(progress);
        overlayScrollChanged(progress);
    }

    // Uses the current translation as x, so velocityCompute measures the change since
    // startScrollFromLauncher; isPreScreen false means that a position needing no movement reports
    // closed.
    public boolean endScroll(int velocityX) {
        float translationX = mBoundView.getTranslationX();
        return velocityCompute(translationX, velocityX, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();

        // While nothing is showing, touches go to the parent's handling untouched.
        boolean isShowing = mOnBackPressListener.isShowing();
        if (!isShowing) {
            return super.onInterceptTouchEvent(ev);
        }

        // A new touch stops any running snap so that the child stays under the finger.
        if (mScroller != null && !mScroller.isFinished()) {
            mScroller.abortAnimation();
        }

        // Movement is tracked before the child check, so velocity includes every event seen here.
        acquireVelocityTrackerAndAddMovement(ev);
        // When a child claims the gesture, it keeps it and no drag detection runs.
        if (mOnChildListener != null && mOnChildListener.isChildHandle()) {
            return super.onInterceptTouchEvent(ev);
        }

        // Keep the gesture while dragging, or while the overlay is not fully open
        if ((action == MotionEvent.ACTION_MOVE && mTouchState == TOUCH_STATE_SCROLLING)
                || mLastProgress < 1) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                if (!mTouchVertical) {
                    determineScrollingStart(ev);
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                // Remember location of down touch
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTouchVertical = false;
                // A scroller within a third of the slop of its target counts as finished, i.e.
                // under 5 px with slop 15 in integer division; otherwise the touch continues the
                // scroll.
                final boolean finishedScrolling = (mScroller.isFinished() ||
                        Math.abs(mScroller.getFinalX() - mScroller.getCurrX()) < mTouchSlop / 3);

                if (finishedScrolling) {
                    mTouchState = TOUCH_STATE_REST;
                } else {
                    mTouchState = TOUCH_STATE_SCROLLING;
                }

                // Only the first pointer is tracked; others matter only if this one lifts.
                mActivePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                mTouchVertical = false;
                resetTouchState();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Releasing the tracker drops the velocity history, and the next event creates a
                // new one.
                onSecondaryPointerUp(ev);
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_UP:
                mTouchVertical = false;
                resetTouchState();
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    // A partly open view starts dragging on any move. Otherwise the move must pass the slop and be
    // 1.8 times larger on one axis: dx 30 and dy 10 start a drag, dx 10 and dy 30 mark the gesture
    // vertical, and dx 20 and dy 15 decide nothing yet.
    private void determineScrollingStart(MotionEvent ev) {
        if (mLastProgress > 0 && mLastProgress < 1) {
            mTouchState = TOUCH_STATE_SCROLLING;
            pageBeginMoving();
            return;
        }
        final int pointerIndex = ev.findPointerIndex(mActivePointerId);
        // -1 when the tracked pointer is not in this event.
        if (pointerIndex == -1) return;
        final float x = ev.getX(pointerIndex);
        final float y = ev.getY(pointerIndex);
        final int xDiff = (int) Math.abs(x - mDownX);
        final int yDiff = (int) Math.abs(y - mDownY);
        if (xDiff > mTouchSlop && xDiff > yDiff*1.8) {
            mTouchState = TOUCH_STATE_SCROLLING;
            pageBeginMoving();
        } else if (yDiff > mTouchSlop && xDiff*1.8 < yDiff) {
            mTouchVertical = true;
        }
    }

    private void pageBeginMoving() {
        startScroll();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setLauncherOverlayCallback(ILauncherOverlayCallback callback) {
        mLauncherOverlayCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mOnChildListener != null && mOnChildListener.isChildHandle()) {
            return super.onTouchEvent(ev);
        }

        boolean isShowing = mOnBackPressListener.isShowing();
        if (!isShowing) {
            return super.onTouchEvent(ev);
        }
        final int action = ev.getActionMasked();
        acquireVelocityTrackerAndAddMovement(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Remember where the motion event started
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mDownX = ev.getX();
                mDownY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                // A down that lands while onInterceptTouchEvent marked a scroll resumes dragging
                // from the current translation.
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    pageBeginMoving();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    // Scroll to follow the motion event
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    if (pointerIndex == -1) return true;
                    final float x = ev.getX(pointerIndex);
                    // The new translation is the translation at drag start plus finger travel
                    // since down, e.g. start -300, down at 100 and now at 250 give -150; onScrollX
                    // clamps positive values to 0.
                    final float translationX = x - mDownX;
                    final float scrolledX = mDownTranslateX + translationX;
                    onScrollX(scrolledX);
                } else {
                    determineScrollingStart(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    int pointerId = mActivePointerId;
                    final int pointerIndex = ev.findPointerIndex(pointerId);
                    if (pointerIndex == -1) {
                        return true;
                    }
                    final float x = ev.getX(pointerIndex);
                    // True when the snap heads open; endMoving is reported for every other
                    // outcome.
                    boolean finish = velocityCompute(x,pointerId);
                    if (!finish && null != mOnScrollListener) {
                        mOnScrollListener.endMoving();
                    }
                }
                resetTouchState();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                releaseVelocityTracker();
                break;
        }
        return true;
    }

    // Pixels per second (units of 1000 ms) for the active pointer, capped at the system's maximum
    // fling speed.
    private boolean velocityCompute(float x, int pointerId) {
        final VelocityTracker velocityTracker = mVelocityTracker;
        velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
        int velocityX = (int) velocityTracker.getXVelocity(pointerId);
        return velocityCompute(x, velocityX, true);
    }

    // A rightward drag beyond 40% of the width opens. Otherwise a fling follows its direction, and
    // otherwise snapToDestination picks the nearer end. With width 1000, dx +450 opens even
    // against a leftward fling, and dx -200 at -2000 px/s against a threshold of 1500 closes.
    // Returns true when the result heads open.
    private boolean velocityCompute(float x, int velocityX, boolean isPreScreen) {
        final int deltaX = (int) (x - mDownX);
        float absDeltaX = Math.abs(deltaX);

        final boolean isSignificantMove = absDeltaX > mWidth
                * SIGNIFICANT_MOVE_THRESHOLD;

        final boolean isFling = Math.abs(velocityX) > mFlingThresholdVelocity;

        final boolean isDeltaXLeft = deltaX < 0;
        final boolean isVelocityXLeft = velocityX < 0;

        boolean show;
        if (isSignificantMove && !isDeltaXLeft) {
            final boolean showPreScreen = true;
            show = snapWithVelocity(velocityX, showPreScreen);
        } else if (isFling) {
            final boolean showPreScreen = !isVelocityXLeft;
            show = snapWithVelocity(velocityX, showPreScreen);
        } else {
            show = snapToDestination(isPreScreen);
        }
        return show;
    }

    // Opens unless more than 60% of the width is hidden. With width 1000, translation -500 gives
    // delta +500 and returns true, while -700 gives delta -300 and returns false. When no movement
    // is needed it returns isPreScreen.
    private boolean snapToDestination(boolean isPreScreen) {
        float translationX = mBoundView.getTranslationX();
        // Snap back fully open by default
        float delta = -translationX;
        // Close instead when more than 60% of the width is already hidden
        if (translationX < -mWidth * 0.6f)
        {
            delta = -translationX - mWidth;
        }
        Log.d(TAG, "snapToDestination: delta=" + delta);
        if (delta == 0) {
            return isPreScreen;
        }
        snapTo((int) translationX, (int) delta, PAGE_SNAP_ANIMATION_DURATION);
        return delta > 0;
    }

    // delta brings the translation to 0 to open or to minus the width to close. Slow flings use
    // the fixed 750 ms. For example, width 1000, delta 500 and 3000 px/s give ratio 0.5, influence
    // 0, distance 500 and duration 4 * round(166.7) = 668 ms. Returns the requested direction
    // whether or not any movement was needed.
    public boolean snapWithVelocity(int velocity, boolean showPreScreen) {
        final int width = (int) (mWidth / 2);

        float translationX = mBoundView.getTranslationX();
        int delta = (int) (showPreScreen ? -translationX : (-mWidth - translationX));
        int duration;

        if (Math.abs(velocity) < mMinFlingVelocity) {
            // If the velocity is low enough, then treat this more as an automatic page advance
            duration = PAGE_SNAP_ANIMATION_DURATION;
        } else {
            final float distanceRatio = Math.min(1f, 1.0f* Math.abs(delta) / (width * 2));
            final float distance = width + width
                    * distanceInfluenceForSnapDuration(distanceRatio);

            velocity = Math.abs(velocity);
            velocity = Math.max(mMinSnapVelocity, velocity);

            // we want the page's snap velocity to approximately match the velocity at which the
            // user flings, so we scale the duration by a value near to the derivative of the scroll
            // interpolator at zero, ie. 5. We use 4 to make it a little slower.
            duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
        }

        snapTo((int) translationX, delta, duration);
        return showPreScreen;
    }

    // Restarts the scroller from startX over deltaX; a negative deltaX, which means closing, may
    // first call updateStatusBar(false). computeScroll then applies the first frame at once.
    private void snapTo(int startX,int deltaX, int duration) {
        Log.v(TAG, "startX:"+startX+" deltaX:"+deltaX+" duration:"+duration);

        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }

        if (deltaX < 0){
            if (isShowNavigationBar) {
                updateStatusBar(false);
            }
        }
        mScroller.setInterpolator(mDefaultInterpolator);
        mScroller.startScroll(startX, 0, deltaX, 0, duration);
        computeScroll();
        invalidate();
    }

    /**
     * Scales the snap distance by how far the view still has to travel.
     * ratio 取值范围 [0,1]
     * @param ratio
     * @return
     */
    private float distanceInfluenceForSnapDuration(float ratio) {
        ratio -= 0.5f; // center the values about 0.
        // With the factor 0.3·π/2 ≈ 0.471, ratios 0 to 1 become -0.236 to 0.236, so the sine
        // returns about -0.233 to 0.233 and 0 at ratio 0.5. Snap distance therefore ranges from
        // about 0.77 to 1.23 times half the width.
        ratio *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(ratio);
    }

    // Created lazily because resetTouchState and the pointer-up paths release the tracker.
    private void acquireVelocityTrackerAndAddMovement(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        // The index of the pointer going up, taken from the action bits.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    private void resetTouchState() {
        mActivePointerId = INVALID_POINTER;
        mTouchState = TOUCH_STATE_REST;
        releaseVelocityTracker();
    }

    // Jumps to the bound view's own width off-screen; the alpha reaches 0 only if that width
    // equals this container's width.
    public void closeWithoutAnimation() {
        onScrollX(-mBoundView.getWidth());
    }

    // Positive x is clamped to 0 so the view never moves past fully open. The alpha comes from the
    // distance relative to this container's width, e.g. -250 of 1000 gives 0.75, and stays at 0
    // past fully closed.
    private void onScrollX(float x) {
        if (x > 0) {
            x = 0f;
        }
        mUnboundedScrollX = x;
        mBoundView.setTranslationX(x);
        float windowAlpha = Math.max(0f, 1 - Math.abs(x) / getWidth());
        mBoundView.setAlpha(windowAlpha);
        int backColor = ((int) (mBackgroundAlpha * windowAlpha)) << 24;
        setBackgroundColor(backColor | mBackgroundColor);
        overlayScrollChanged(windowAlpha);
    }

    // Notifies the local listener first, then the remote callback; a RemoteException is printed
    // and does not stop the update. mLastProgress is stored even when no listener is set.
    public void overlayScrollChanged(float progress) {
        if (mOnScrollListener != null) {
            mOnScrollListener.windowRatio(progress);
        }
        mLastProgress = progress;
        if (mLauncherOverlayCallback != null) {
            try {
                mLauncherOverlayCallback.overlayScrollChanged(progress);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // Tells the remote side that the overlay is no longer attached; failures are only printed.
    public void windowDetached() {
        if (mLauncherOverlayCallback != null) {
            try {
                mLauncherOverlayCallback.overlayAttached(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    // Forwards only when a callback exists and the opaque background is pure white.
    // isShowNavigationBar changes only in that case, so with any other colour it stays false and
    // snapTo never calls this.
    public void updateStatusBar(boolean show){
        if (mLauncherOverlayCallback != null && isLightTheme()) {
            try {
                isShowNavigationBar = show;
                mLauncherOverlayCallback.overlayUpdateStatusBar(show);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isLightTheme() {
        return mPrescreenBackgroundColor == Color.WHITE;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Back counts as a tap only if it comes up while the down message is still pending; after
        // a long press the message lapses and the up does nothing. Every key event still continues
        // to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mOnBackPressListener != null &&
                    mOnBackPressListener.isShowing()) {
                switch (action) {
                    case KeyEvent.ACTION_DOWN: {
                        // Removing the pending message first restarts the timer when repeated
                        // downs arrive.
                        if (mKeyEventHandler.hasMessages(WHAT_KEY_DOWN)) {
                            mKeyEventHandler.removeMessages(WHAT_KEY_DOWN);
                        }
                        mKeyEventHandler.sendEmptyMessageDelayed(WHAT_KEY_DOWN, TAP_EVENT_DURATION);
                    }
                    break;

                    case KeyEvent.ACTION_UP: {
                        if (mKeyEventHandler.hasMessages(WHAT_KEY_DOWN)) {
                            mKeyEventHandler.removeMessages(WHAT_KEY_DOWN);
                            mOnBackPressListener.onBackPressed();
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private boolean handled() {
        return true;
    }

    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    public void addNewsView(MyListView newsView) {
        mListView = newsView;
    }

    public void setOnBackPressListener(OnBackPressListener l) {
        mOnBackPressListener = l;
    }

    // windowRatio receives every published progress value; endMoving fires when a touch release
    // does not snap open.
    public interface OnScrollListener {
        void windowRatio(float ratio);
        void endMoving();
    }

    // isShowing gates all touch and back-key handling here.
    public interface OnBackPressListener {
        void onBackPressed();
        boolean isShowing();
    }

    // While isChildHandle returns true, this view neither intercepts nor handles touches itself.
    public interface OnChildListener {
        boolean isChildHandle();
    }

    public void setOnChildListener(OnChildListener l) {
        mOnChildListener = l;
    }

    // Quintic ease-out 1 - (1 - t)^5, fast at first and slow at the end: t 0.5 gives 1 - 0.03125 =
    // 0.96875, and the slope at 0 is 5.
    private static class ScrollInterpolator implements Interpolator {
        public ScrollInterpolator() {
        }

        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t*t*t*t*t + 1;
        }
    }
}
