package com.mivarex.prescreen;

import android.graphics.Rect;

/**
 * Interface for views that need to react to window insets.
 */
public interface Insettable {
    /**
     * Receives the inset amounts as a rect, one value per edge.
     */
    void setInsets(Rect insets);
}
