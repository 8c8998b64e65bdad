// Stand-in for the launcher library's interface: clients hand RemoteViews to the overlay.
package com.mivarex.launcherlibrary;

import android.widget.RemoteViews;

interface IRemoteViewManager {
    void addRemoteView(in RemoteViews rv);
    void updateView(in RemoteViews rv);
}
