/*
 * Root frame layout that logs both inset callbacks, onApplyWindowInsets and the older
 * fitSystemWindows, at verbose level under the tag "RootView" and then passes each one unchanged
 * to InsettableFrameLayout.
 */
package com.mivarex.prescreen;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowInsets;

public class PrescreenRootView extends InsettableFrameLayout {
    public static final String TAG = "RootView";
    public PrescreenRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrescreenRootView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        Log.v(TAG, "onApplyWindowInsets, "+insets.toString());
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        Log.v(TAG, "fitSystemWindows, "+insets.toString());
        return super.fitSystemWindows(insets);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
