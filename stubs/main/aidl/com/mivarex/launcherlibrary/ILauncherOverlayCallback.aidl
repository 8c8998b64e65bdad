// Stand-in for the launcher library's callback: the launcher implements it and the overlay calls it.
package com.mivarex.launcherlibrary;

interface ILauncherOverlayCallback {
    void overlayAttached(boolean attached);
    void overlayScrollChanged(float progress);
    void overlayUpdateStatusBar(boolean light);
}
