/*
 * Passes window insets one level down: setInsets hands the same Rect to each direct child that
 * implements Insettable and skips the others.
 */
package com.mivarex.prescreen;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that takes window insets and hands them to its Insettable children.
 */
public class InsettableFrameLayout extends FrameLayout implements Insettable {

    public InsettableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InsettableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setInsets(Rect insets) {
        // Only direct children are visited, so a deeper Insettable gets the insets only if its
        // parent forwards them too, as this class does.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Insettable) {
                ((Insettable) child).setInsets(insets);
            }
        }
    }
}
