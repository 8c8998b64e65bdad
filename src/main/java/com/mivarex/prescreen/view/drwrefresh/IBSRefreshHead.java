/*
 * Callbacks a refresh header receives across a pull gesture, plus its height.
 */
package com.mivarex.prescreen.view.drwrefresh;

public interface IBSRefreshHead {

    void onStart();

    void onPullDown(int currentPullDistance);

    void onBound();

    void onFingerUp(int currentPullDistance);

    void onStop();

    int headViewHeight();
}
