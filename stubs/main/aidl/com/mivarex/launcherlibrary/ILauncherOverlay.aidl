// Stand-in for the launcher library's interface: the launcher calls it, the overlay service implements it.
package com.mivarex.launcherlibrary;

import android.view.WindowManager;
import com.mivarex.launcherlibrary.ILauncherOverlayCallback;

interface ILauncherOverlay {
    void windowAttached(in WindowManager.LayoutParams lp, ILauncherOverlayCallback cb);
    void windowDetached();
    void startScroll();
    void onScroll(float progress);
    void endScroll(int velocityX);
    void closeOverlay(boolean force, int ops);
    void onPause();
    void onResume();
    void updateKeyword(String pkg, String keyword);
}
