/*
 * Owns the overlay window drawn over a launcher: setWindowAttached builds a window on the
 * launcher's token, inflates ContainerLayout and PrescreenView into it and adds the decor view
 * hidden. Scroll calls from the launcher drive the container, and setVisible flips touch and focus
 * flags to show or hide the window. RemoteViews sent through RemoteViewManagerService are inflated
 * into a container and tracked for later reapplying. onResume and onPause track resume state, and
 * work queued while paused runs on the next onResume. setContext has to precede getInstance, and
 * launcherOverlayUnbind removes the window and drops its references.
 */
package com.mivarex.prescreen.services;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.mivarex.launcherlibrary.ILauncherOverlayCallback;
import com.mivarex.prescreen.App;
import com.mivarex.prescreen.ContainerLayout;
import com.mivarex.prescreen.PrescreenView;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.db.LauncherOverlayProvider;
import com.mivarex.prescreen.quickstart.QuickStartManager;
import com.mivarex.prescreen.util.JunkLogUtil;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.prescreen.view.imp.IPreScreenViewRemoveListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewManager {
    private static final String TAG = "OverlayViewManager";
    public static final boolean DEBUG = false;
    /**
     * Static and set through setContext; getInstance refuses to create or return the instance
     * while it is null.
     */
    private static Context mContext;
    private static ViewManager INSTANCE;
    private static final Object lockObj = new Object();
    /**
     * mWindowManager, mContainer and mDecorView are set together in setWindowAttached and nulled
     * together by clear.
     */
    private WindowManager mWindowManager;
    private ContainerLayout mContainer;
    private PrescreenView mPrescreenView;
    private View mDecorView;
    /**
     * The launcher's layout params; setVisible changes their flags in place and reapplies them to
     * the live window.
     */
    private WindowManager.LayoutParams mWMLayoutParams;
    private UpdateKeywordRunnable mUpdateKeywordRunnable;
    private IPreScreenViewRemoveListener removeViewListener;
    private static final int WHAT_PAUSE = 1;

    private Handler mHandler;
    //OverlayView是否可见
    public boolean mVisible;
    /**
     * Keyed by the RemoteViews object given to addRemoteView, mapping it to the view it inflated.
     */
    private HashMap<RemoteViews, View> mRemoteViewsMap = new HashMap<>();

    private boolean mResume;
    /**
     * Runnables deferred while not resumed; onResume runs them in insertion order and then empties
     * the list.
     */
    private ArrayList<Runnable> mBindOnResumeCallbacks = new ArrayList<>();

    /**
     * Finishing a scroll gesture hides the overlay.
     */
    private ContainerLayout.OnScrollListener mOnScrollListener = new ContainerLayout.OnScrollListener() {
        @Override
        public void endMoving() {
            ViewManager.this.setVisible(false);
        }

        @Override
        public void windowRatio(float animateWindowRatio) {
            setWindowBlur(mWMLayoutParams, animateWindowRatio, true);
        }
    };

    /**
     * The handler is only built with a context present; getInstance guarantees that before calling
     * this.
     */
    private ViewManager() {
        if (mContext != null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
        }
    }

    public static void setContext(Context context) {
        mContext = context;
        mContext.setTheme(R.style.AppTheme);
    }
    /**
     * The first successful call fixes the instance, and later calls return it even after
     * setContext is called again.
     */
    public static ViewManager getInstance() {
        if (mContext == null) {
            throw new RuntimeException("context is null");
        }
        if (INSTANCE == null) {
            synchronized (lockObj) {
                INSTANCE = new ViewManager();
            }
        }
        return INSTANCE;
    }

    public void startScroll() {
        if (mContainer != null) {
            mContainer.startScrollFromLauncher();
        }
    }

    /**
     * The container decides from the velocity whether paging completed; if there is no container
     * the result stays false and the overlay is hidden. PrescreenView is told it has focus only on
     * success.
     */
    public void endScroll(int velocityX) {
        boolean pagingSuccess = false;
        if (mContainer != null) {
            pagingSuccess = mContainer.endScroll(velocityX);
        }

        setVisible(pagingSuccess);
        if (pagingSuccess) {
            mPrescreenView.windowFocused();
        }
    }

    public void updateScroll(float progress) {
        if (mContainer != null) {
            mContainer.onScroll(progress);
        }
    }

    /**
     * Deferred callbacks run first. If the overlay is showing, the home entry is logged and game
     * data refreshed; otherwise the channel list is updated only when all three Utils checks pass.
     */
    public void onResume(){
        mResume = true;

        if (mBindOnResumeCallbacks.size() > 0) {
            for (Runnable callback : mBindOnResumeCallbacks) {
                callback.run();
            }
            mBindOnResumeCallbacks.clear();
        }
        if (isVisible()) {
            JunkLogUtil.homeEnter(mContext, QuickStartManager.getDefault().getShowList().size(), mPrescreenView.getChannel());
            mPrescreenView.refreshGameData();
        } else if (Utils.isRefreshChannelListByExitTime(mContext)
                        && Utils.isAgreeProtocolAndPolicy(mContext)
                        && Utils.isNetworkConnected(mContext) ){
            mPrescreenView.updateChannelList();
        }
    }

    public void onPause() {
        mResume = false;

        // Only one WHAT_PAUSE is ever pending, and it is reposted 50 ms out. A non-forced
        // closeOverlay treats its presence as "paused just now".
        if (mHandler.hasMessages(WHAT_PAUSE)){
            mHandler.removeMessages(WHAT_PAUSE);
        }
        mHandler.sendEmptyMessageDelayed(WHAT_PAUSE, 50);
    }

    /**
     * A null wlp reports a failed attach and returns without touching state. Otherwise any decor
     * view from an earlier attach is removed before the new window is built.
     */
    public void setWindowAttached(WindowManager.LayoutParams wlp,
                                  ILauncherOverlayCallback launcherOverlayCallback) {
        if (wlp == null) {
            try {
                launcherOverlayCallback.overlayAttached(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        mWMLayoutParams = wlp;
        // The Dialog only supplies a Window; giving it the launcher's token makes the new window
        // attach to the launcher's window.
        Dialog dialog = new Dialog(App.getApplication().getApplicationContext(), R.style.TestTheme);
        Window window = dialog.getWindow();
        if (mWindowManager != null && mDecorView != null){
            mWindowManager.removeViewImmediate(mDecorView);
        }
        if (window != null) {
            window.setWindowManager(null, mWMLayoutParams.token, "launcher_overlay", true);
            mWindowManager = dialog.getWindow().getWindowManager();

            Display display = mWindowManager.getDefaultDisplay();
            final Point realSize = new Point();
            display.getRealSize(realSize);

            // x takes the shorter side and y the longer, so the window is always portrait-sized;
            // for example, a real size of 2340x1080 gives x 1080 and y 2340.
            final int x = Math.min(realSize.x, realSize.y);
            final int y = Math.max(realSize.x, realSize.y);
            DisplayMetrics dm = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(dm);

            realSize.set(Math.min(x, y), Math.max(x, y));

            mContainer = (ContainerLayout) View.inflate(mContext, R.layout.frame_container, null);
            View boundView = mContainer.findViewById(R.id.bound_view);
            mPrescreenView = new PrescreenView(mContext, mContainer, realSize);
            mPrescreenView.setWindowAttached();
            // Both views are shifted left by one full screen width, placing the content just off
            // the left edge.
            boundView.setTranslationX(-x);
            mContainer.setWidthAndTranslateX(x, -x);
            mContainer.setLauncherOverlayCallback(launcherOverlayCallback);
            mContainer.setOnScrollListener(mOnScrollListener);

            mWMLayoutParams.width = x;
            mWMLayoutParams.height = y;
            // These flags let the window be laid out across the whole screen and beyond its
            // limits.
            mWMLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            mWMLayoutParams.gravity = Gravity.START;
            mWMLayoutParams.type = WindowManager.LayoutParams.TYPE_DRAWN_APPLICATION;
            //让window自动上移
            mWMLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            window.setAttributes(mWMLayoutParams);

            setWindowBlur(mWMLayoutParams, 0f, false);

            window.setContentView(mContainer);

            mDecorView = window.getDecorView();

            mWindowManager.addView(mDecorView, window.getAttributes());
            // The window starts hidden, not touchable and not focusable, so the launcher keeps
            // receiving input until paging succeeds.
            setVisible(false);
            /**
             * 用于判断当前文章列表是否为空
             */
            Settings.System.putInt(mContext.getContentResolver(), "prescreen_get_article_is_null", 0);
        }

        // Success is reported whenever wlp was non-null, even if the dialog had no window.
        try {
            launcherOverlayCallback.overlayAttached(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Guarded by mRegistered, so repeated attaches register the observer only once.
        registerContentProvider(mContext);
    }

    private void setWindowBlur(WindowManager.LayoutParams wlp, float windowRatio, boolean needRunnable) {
    }

    /**
     * Without params or a decor view, this only forces mVisible to false. Hiding also logs the
     * home exit and a stack trace. The listener receives the new value and the old value, because
     * mVisible is updated last.
     */
    public void setVisible(boolean v) {
        if (mWMLayoutParams == null || mDecorView == null){
            mVisible = false;
            return;
        }

        Log.v(TAG, "setVisible:" + v + " oldVisible:" + mVisible);
        if (v) {
            mWMLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            mWMLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            mWMLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            mWMLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            JunkLogUtil.homeExit(mContext);
            Log.d(TAG, Log.getStackTraceString(new Throwable("setVisible:" + v)));
        }
        if (removeViewListener != null) {
            removeViewListener.viewDismiss(v, mVisible);
        }

        // Pushes the changed flags to the window already on screen.
        mWindowManager.updateViewLayout(mDecorView, mWMLayoutParams);
        mVisible = v;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Real display height minus the app-usable height; for example, 2340 real and 2214 usable
     * gives 126. This requires setWindowAttached to have set mWindowManager.
     */
    public int getVirtualKeyHeight() {
        Display display = mWindowManager.getDefaultDisplay();
        final Point realSize = new Point();
        display.getRealSize(realSize);

        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);

        return realSize.y - dm.heightPixels;
    }

    public AssetManager getAssets() {
        AssetManager result = null;
        if (mContext != null) {
            result = mContext.getResources().getAssets();
        }
        return result;
    }

    /**
     * Ignored before a window is attached. The RemoteViews is inflated against
     * remote_views_container, appended to it and recorded in the map.
     */
    public void addRemoteView(RemoteViews rv) {
        if (mContainer == null) {
            return;
        }
        ViewGroup parent = mContainer.findViewById(R.id.remote_views_container);
        View view = rv.apply(mContext, parent);
        parent.addView(view);
        mRemoteViewsMap.put(rv, view);
    }

    public void updateRemoteView(RemoteViews rv) {
        // A RemoteViews that came over binder is a new object each time, so the view added before
        // is found by package and layout.
        for (HashMap.Entry<RemoteViews, View> entry : mRemoteViewsMap.entrySet()) {
            RemoteViews added = entry.getKey();
            // Only the first entry matching both package and layout is reapplied. With no match
            // nothing happens, because an update never adds a view.
            if (added.getPackage().equals(rv.getPackage()) && added.getLayoutId() == rv.getLayoutId()) {
                rv.reapply(mContext, entry.getValue());
                return;
            }
        }
    }

    /**
     * Keeps the window references but marks the manager not resumed, so later keyword updates wait
     * for onResume.
     */
    public void windowDetached() {
        if (mContainer != null){
            mContainer.windowDetached();
        }
        mResume = false;
        unregisterContentProvider(mContext);
    }

    /**
     * mPrescreenView and mWMLayoutParams are kept. With mDecorView null, setVisible afterwards
     * just records false.
     */
    public void clear() {
        mWindowManager = null;
        mDecorView = null;
        mContainer = null;
    }

    public void closeOverlay(){
        closeOverlay(true, 1);
    }

    /**
     *
     * @param force 必须调用
     * @param ops 0=> 立即移除， 1=> 横向滚出
     */
    public void closeOverlay(boolean force, int ops) {
        // A non-forced call with ops other than 0 proceeds only within 50 ms of onPause, while
        // WHAT_PAUSE is pending; ops 0 always proceeds. Nothing changes unless the overlay is
        // visible.
        if (!force && !mHandler.hasMessages(WHAT_PAUSE) && ops != 0){
            return;
        }

        if (mVisible) {
            if (mContainer != null){
                if (ops == 0) {
                    mContainer.closeWithoutAnimation();
                } else {
                    mContainer.snapWithVelocity(0, false);
                }
            }
            if (mPrescreenView != null){
                mPrescreenView.closeOverlay();
            }
            setVisible(false);
        }
    }

    /**
     * Detaches the launcher callback before removing the window, then unregisters the observer and
     * drops the window references.
     */
    public void launcherOverlayUnbind() {
        if (mContainer != null){
            mContainer.setLauncherOverlayCallback(null);
        }

        if (mWindowManager != null && mDecorView != null){
            mWindowManager.removeViewImmediate(mDecorView);
        }

        unregisterContentProvider(mContext);
        clear();
    }

    /**
     * A single runnable is reused and overwritten, so only the latest keyword is applied. While
     * paused it waits for onResume; otherwise it is posted to the main handler.
     */
    public void updateKeyword(String pkg, String keyword) {
        if (mUpdateKeywordRunnable == null) {
            mUpdateKeywordRunnable = new UpdateKeywordRunnable(pkg, keyword);
        } else {
            mUpdateKeywordRunnable.pkg = pkg;
            mUpdateKeywordRunnable.keyword = keyword;
        }

        if (!waitUntilResume(mUpdateKeywordRunnable, true)) {
            mHandler.post(mUpdateKeywordRunnable);
        }
    }

    /**
     * With deletePending, every earlier copy of run is removed so it is queued once. Returns true
     * when the run was deferred, and false when the caller must run it now.
     */
    private boolean waitUntilResume(Runnable run, boolean deletePending) {
        if (!mResume) {
            if (deletePending) {
                while (mBindOnResumeCallbacks.remove(run));
            }
            mBindOnResumeCallbacks.add(run);
            return true;
        }
        return false;
    }

    private class UpdateKeywordRunnable implements Runnable {
        private String pkg;
        private String keyword;

        public UpdateKeywordRunnable(String pkg, String keyword) {
            this.pkg = pkg;
            this.keyword = keyword;
        }

        @Override
        public void run() {
            if (mContainer != null){
                mContainer.updateKeyword(keyword);
            }
        }
    }

    private OverlayContentObserver mOverlayContentObserver;
    private boolean mRegistered;

    private void registerContentProvider(Context context) {
        if (mRegistered) {
            return;
        }

        if (mOverlayContentObserver == null) {
            // Created with mHandler, so onChange is delivered on the main looper.
            mOverlayContentObserver = new OverlayContentObserver(mHandler);
        }

        context.getContentResolver().registerContentObserver(
                LauncherOverlayProvider.Notification.CONTENT_URI, false,
                mOverlayContentObserver);
        mRegistered = true;
    }

    private void unregisterContentProvider(Context context) {
        if (!mRegistered) {
            return;
        }

        // Skipped when not registered, so repeated detach or unbind calls do not unregister twice.
        context.getContentResolver().unregisterContentObserver(mOverlayContentObserver);
        mRegistered = false;
    }

    private static class OverlayContentObserver extends ContentObserver {

        public OverlayContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Reacts to changes of the overlay provider's notification URI only by logging them.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.d(TAG, "OverlayContentObserver, onChange " + uri);
        }
    }

    /**
     * The listener is called on every setVisible that reaches the flag update, with the new and
     * the old visibility.
     */
    public void setCallBackListener(IPreScreenViewRemoveListener removeViewListener) {
        this.removeViewListener = removeViewListener;
    }
}
