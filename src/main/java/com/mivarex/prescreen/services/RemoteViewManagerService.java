/*
 * Exposes a bound service whose binder lets another process hand over RemoteViews to add or update
 * in the overlay. Binder calls arrive on binder threads, so each one is wrapped in a Message and
 * sent to a main-looper Handler, which forwards it to the ViewManager singleton. onCreate sets
 * ViewManager's context first, because ViewManager.getInstance throws until one is set.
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
import android.widget.RemoteViews;

import com.mivarex.launcherlibrary.IRemoteViewManager;

public class RemoteViewManagerService extends Service {

    private static final int WHAT_ADD_VIEW = 1;
    private static final int WHAT_UPDATE_VIEW = 2;

    private IRemoteViewManager.Stub mRemoteViewManager;
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any message is handled, since getInstance throws while the context is
        // null.
        ViewManager.setContext(this);
        // Bound to the main looper so RemoteViews are applied on the UI thread, whichever binder
        // thread delivered them.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case WHAT_ADD_VIEW:
                        RemoteViews rv = (RemoteViews) msg.obj;
                        // A null RemoteViews from the remote side is dropped rather than passed
                        // on.
                        if (rv != null) {
                            ViewManager.getInstance().addRemoteView(rv);
                        }
                        break;
                    case WHAT_UPDATE_VIEW:
                        RemoteViews updateRv = (RemoteViews) msg.obj;
                        if (updateRv != null) {
                            ViewManager.getInstance().updateRemoteView(updateRv);
                        }
                        break;

                }
                switch (msg.what) {
                    case WHAT_ADD_VIEW:
                    case WHAT_UPDATE_VIEW:

                        break;
                }
            }
        };
        mRemoteViewManager = new IRemoteViewManager.Stub() {
            @Override
            public void addRemoteView(RemoteViews rv) throws RemoteException {
                // Enqueues and returns at once, so the caller does not wait for the view to be
                // added.
                Message.obtain(mHandler, WHAT_ADD_VIEW, rv).sendToTarget();
            }

            @Override
            public void updateView(RemoteViews rv) throws RemoteException {
                Message.obtain(mHandler, WHAT_UPDATE_VIEW, rv).sendToTarget();
            }
        };

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same stub created in onCreate.
        return mRemoteViewManager;
    }
}
