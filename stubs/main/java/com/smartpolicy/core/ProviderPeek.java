// Stand-in for the vendor's game classifier (com.smartpolicy.core): a package is a game when the
// installed application declares the game category.
package com.smartpolicy.core;

import android.app.ActivityThread;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ProviderPeek {

    /** 1 for an installed game, else 0. */
    public int query(String pkg) {
        try {
            ApplicationInfo info = ActivityThread.currentApplication().getPackageManager()
                    .getApplicationInfo(pkg, 0);
            return info.category == ApplicationInfo.CATEGORY_GAME ? 1 : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
