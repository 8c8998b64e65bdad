package com.mivarex.prescreen.base;

import android.os.Bundle;

import journeyui.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: onCreate sets the layout, then lets the subclass find its views and
 * then set them up.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must exist before initFindViewById looks them up, and initViews relies on the
        // fields it filled, so these steps keep this order.
        setContentView(attachLayoutRes());
        initFindViewById();
        initViews();
    }

    /**
     * The layout resource of the screen.
     */
    protected abstract int attachLayoutRes();

    /**
     * Finds the views (the toolbar among them); runs right after the layout is set.
     */
    protected abstract void initFindViewById();

    /**
     * Sets the views up; runs after initFindViewById.
     */
    protected abstract void initViews();
}
