/*
 * Exposes the ILauncherOverlay binder that the launcher binds to, and forwards each of its calls
 * to the ViewManager singleton on the main thread. Binder calls arrive on binder threads, so each
 * stub method only packs its arguments into a Message for mHandler. handleMessage unpacks them and
 * makes the matching ViewManager call, keeping view changes on the UI thread in the order they
 * were posted. onCreate gives ViewManager the service as its context before any call can arrive,
 * and onUnbind tells ViewManager the launcher has gone.
 */
package com.mivarex.prescreen.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import com.mivarex.launcherlibrary.ILauncherOverlay;
import com.mivarex.launcherlibrary.ILauncherOverlayCallback;

/**
 * Bound service that the launcher binds to attach and scroll the overlay; every incoming call is
 * re-posted to the main looper and handed to the ViewManager method of the same purpose.
 */
public class LauncherOverlayService extends Service {

    /**
     * Message codes used only inside this service, one for each stub method.
     */
    private static final int WHAT_WINDOW_ATTACHED = 1;
    private static final int WHAT_WINDOW_DETACHED = 2;
    private static final int WHAT_START_SCROLL = 3;
    private static final int WHAT_ON_SCROLL = 4;
    private static final int WHAT_END_SCROLL = 5;
    private static final int WHAT_CLOSE_OVERLAY = 6;
    private static final int WHAT_PAUSE = 7;
    private static final int WHAT_RESUME = 8;
    private static final int WHAT_UPDATE_KEYWORD = 9;

    /**
     * Created in onCreate and returned by every onBind, so all clients share one stub.
     */
    private ILauncherOverlay.Stub mLauncherOverlay;
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the handler and stub exist, so ViewManager.getInstance() in handleMessage
        // runs after the context is in place.
        ViewManager.setContext(this);
        // Bound to the main looper, so handleMessage and every ViewManager call below run on the
        // UI thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ViewManager viewManager = ViewManager.getInstance();
                switch (msg.what) {
                    case WHAT_WINDOW_ATTACHED:
                        // Index 0 holds the layout params and index 1 the callback, packed by
                        // windowAttached below because a Message has only one obj slot.
                        Object[] attach = (Object[]) msg.obj;
                        viewManager.setWindowAttached((WindowManager.LayoutParams) attach[0],
                                (ILauncherOverlayCallback) attach[1]);
                        break;
                    case WHAT_WINDOW_DETACHED:
                        viewManager.windowDetached();
                        break;
                    case WHAT_START_SCROLL:
                        viewManager.startScroll();
                        break;
                    case WHAT_ON_SCROLL:
                        // The float was boxed to Float when passed as Message.obtain's Object
                        // argument.
                        viewManager.updateScroll((Float) msg.obj);
                        break;
                    case WHAT_END_SCROLL:
                        // The velocity travels in arg1; arg2 is unused and always 0.
                        viewManager.endScroll(msg.arg1);
                        break;
                    case WHAT_CLOSE_OVERLAY:
                        // force travels as 1 or 0 in arg1, and ops in arg2.
                        viewManager.closeOverlay(msg.arg1 != 0, msg.arg2);
                        break;
                    case WHAT_PAUSE:
                        viewManager.onPause();
                        break;
                    case WHAT_RESUME:
                        viewManager.onResume();
                        break;
                    case WHAT_UPDATE_KEYWORD:
                        String[] keyword = (String[]) msg.obj;
                        // Index 0 is the package and index 1 the keyword, in the order
                        // updateKeyword packs them.
                        viewManager.updateKeyword(keyword[0], keyword[1]);
                        break;
                }
            }
        };
        // These methods run on binder threads and touch no views; each only queues a message for
        // mHandler.
        mLauncherOverlay = new ILauncherOverlay.Stub() {
            @Override
            public void windowAttached(WindowManager.LayoutParams lp, ILauncherOverlayCallback cb) throws RemoteException {
                Message.obtain(mHandler, WHAT_WINDOW_ATTACHED, new Object[]{lp, cb}).sendToTarget();
            }

            @Override
            public void windowDetached() throws RemoteException {
                mHandler.sendEmptyMessage(WHAT_WINDOW_DETACHED);
            }

            @Override
            public void startScroll() throws RemoteException {
                mHandler.sendEmptyMessage(WHAT_START_SCROLL);
            }

            @Override
            public void onScroll(float progress) throws RemoteException {
                Message.obtain(mHandler, WHAT_ON_SCROLL, progress).sendToTarget();
            }

            @Override
            public void endScroll(int velocityX) throws RemoteException {
                Message.obtain(mHandler, WHAT_END_SCROLL, velocityX, 0).sendToTarget();
            }

            @Override
            public void closeOverlay(boolean force, int ops) throws RemoteException {
                // A boolean cannot go in arg1 directly, so it is encoded as 1 for true and 0 for
                // false.
                Message.obtain(mHandler, WHAT_CLOSE_OVERLAY, force ? 1 : 0, ops).sendToTarget();
            }

            @Override
            public void onPause() throws RemoteException {
                mHandler.sendEmptyMessage(WHAT_PAUSE);
            }

            @Override
            public void onResume() throws RemoteException {
                mHandler.sendEmptyMessage(WHAT_RESUME);
            }

            @Override
            public void updateKeyword(String pkg, String keyword) throws RemoteException {
                Message.obtain(mHandler, WHAT_UPDATE_KEYWORD, new String[]{pkg, keyword}).sendToTarget();
            }
        };
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Forwarded before the superclass call; the method then returns whatever Service.onUnbind
        // returns.
        ViewManager.getInstance().launcherOverlayUnbind();
        return super.onUnbind(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mLauncherOverlay;
    }
}
