/*
 * Registers itself for the system close-dialogs broadcast as soon as it is constructed and
 * forwards each such broadcast to one optional listener. The isRegister flag makes start and stop
 * idempotent, so repeated calls neither register twice nor unregister a receiver that isn't
 * registered; a null context makes both do nothing.
 */
package com.mivarex.prescreen.quickstart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SystemCloseDialogsReceiver extends BroadcastReceiver {

    private Context context;
    private boolean isRegister = false;

    public SystemCloseDialogsReceiver(Context context) {
        this.context =  context;
        this.start();
    }

    public void start() {
        if (!isRegister && context != null) {
            IntentFilter sysFilter = new IntentFilter();
            sysFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.registerReceiver(this, sysFilter);
            isRegister = true;
        }
    }

    public void stop() {
        if (isRegister && context != null) {
            context.unregisterReceiver(this);
            isRegister = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            // Broadcasts arriving before a listener is set are dropped.
            if (mListener != null) {
                mListener.onSystemCloseDialogs();
            }
        }
    }

    private OnSystemCloseDialogsListener mListener;

    public void setOnSystemCloseDialogsListener(OnSystemCloseDialogsListener l) {
        this.mListener = l;
    }

    public interface OnSystemCloseDialogsListener{
        void onSystemCloseDialogs();
    }
}
