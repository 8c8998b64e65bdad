/*
 * Wraps an AlertDialog.Builder in a fluent API: the setters forward to the builder and return
 * this. show() builds the dialog, gives it the system dialog window type and registers this object
 * as its show and dismiss listener. While the dialog is showing, a SystemCloseDialogsReceiver
 * reports system close-dialog requests back to onSystemCloseDialogs, which dismisses it, and
 * onDismiss stops that receiver. Caller listeners are stored separately and called after this
 * class's own handling, so the builder must be configured before show().
 */
package com.mivarex.prescreen.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.WindowManager;
import android.widget.ListAdapter;

import com.mivarex.prescreen.quickstart.SystemCloseDialogsReceiver;
import com.journeyui.commonui.app.AlertDialog;

import journeyui.support.annotation.StringRes;

public class WindowDialog implements SystemCloseDialogsReceiver.OnSystemCloseDialogsListener,
        DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    /**
     * Kept so the SystemCloseDialogsReceiver can be constructed when the dialog first shows.
     */
    private Context mContext;
    private AlertDialog.Builder mBuilder;
    /**
     * Null until the first show(); each show() replaces it with a fresh dialog built from the same
     * builder.
     */
    private AlertDialog mDialog;
    private DialogInterface.OnShowListener mOnShowListener;
    private DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * Exists only between onShow and onDismiss and is null otherwise.
     */
    private SystemCloseDialogsReceiver mSystemCloseDialogsReceiver;

    public WindowDialog(Context context) {
        mContext = context;
        mBuilder = new AlertDialog.Builder(context);
    }

    public WindowDialog setTitle(CharSequence title) {
        mBuilder.setTitle(title);
        return this;
    }

    public WindowDialog setTitle(@StringRes int resId) {
        mBuilder.setTitle(resId);
        return this;
    }

    public WindowDialog setMessage(CharSequence message) {
        mBuilder.setMessage(message);
        return this;
    }

    public WindowDialog setMessage(@StringRes int resId) {
        mBuilder.setMessage(resId);
        return this;
    }

    public WindowDialog setPositiveButton(@StringRes int textId, final DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(textId, listener);
        return this;
    }

    public WindowDialog setNegativeButton(@StringRes int textId, final DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(textId, listener);
        return this;
    }

    public WindowDialog setSingleChoiceItems(@Nullable CharSequence[] items, int checkedItem,
                                             final DialogInterface.OnClickListener listener) {
        mBuilder.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    public WindowDialog setSingleChoiceItems(ListAdapter adapter, int checkedItem, final DialogInterface.OnClickListener listener) {
        mBuilder.setSingleChoiceItems(adapter, checkedItem, listener);
        return this;
    }

    public void show() {
        mDialog = mBuilder.create();
        // The window type is set before show() because the window is added to the window manager
        // when the dialog shows.
        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        // The dialog itself gets the internal listeners; caller listeners are read from the fields
        // when onShow and onDismiss run.
        mDialog.setOnShowListener(this);
        mDialog.setOnDismissListener(this);
        mDialog.show();
    }

    public void setOnShowListener(@Nullable DialogInterface.OnShowListener listener) {
        mOnShowListener = listener;
    }

    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public boolean isShowing() {
        // False before the first show() as well as after dismissal.
        return (mDialog != null) && mDialog.isShowing();
    }

    /**
     * Dismisses the dialog when the system asks to close dialogs
     */
    @Override
    public void onSystemCloseDialogs() {
        if (mDialog != null) {
            // Dismissing leads to onDismiss, which stops and drops the receiver.
            mDialog.dismiss();
        }
    }

    /**
     * WindowDialog show listener
     */
    @Override
    public void onShow(DialogInterface dialog) {
        // The null check avoids creating a second receiver if onShow fires again before a dismiss.
        if (mSystemCloseDialogsReceiver == null) {
            mSystemCloseDialogsReceiver = new SystemCloseDialogsReceiver(mContext);
            mSystemCloseDialogsReceiver.setOnSystemCloseDialogsListener(this);
        }

        if (mOnShowListener != null) {
            mOnShowListener.onShow(dialog);
        }
    }

    /**
     * WindowDialog dismiss listener
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mSystemCloseDialogsReceiver != null) {
            // Stopped and cleared so that the next show builds a new receiver.
            mSystemCloseDialogsReceiver.stop();
            mSystemCloseDialogsReceiver = null;
        }

        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
