package com.mivarex.prescreen.view.imp;

/**
 * Called when the overlay's visibility is set: the new visibility and the one before it.
 */
public interface IPreScreenViewRemoveListener {
    void viewDismiss(boolean visible, boolean wasVisible);
}
