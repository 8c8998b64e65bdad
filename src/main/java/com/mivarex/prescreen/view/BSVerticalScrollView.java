/*
 * Extends ScrollView without adding any behavior, so it scrolls and measures exactly as a plain
 * ScrollView does.
 */
package com.mivarex.prescreen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The overlay's vertical card list.
 */
public class BSVerticalScrollView extends ScrollView {

    public BSVerticalScrollView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor, so without it the view could not be declared in
     * XML.
     */
    public BSVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
