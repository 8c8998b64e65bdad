package com.mivarex.prescreen.view.imp;

/**
 * Called when the pre-screen view is dismissed. The flags report how it was closed.
 */
public interface IPreScreenViewRemoveListener {
    void viewDismiss(boolean isSlider,boolean isDuogeIcon);
}
