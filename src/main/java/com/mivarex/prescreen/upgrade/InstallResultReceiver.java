/*
 * Handles the status broadcast from a PackageInstaller session. Success is only logged; any other
 * status hands the APK path to OTAManager, which reports the failure and deletes the file.
 */
package com.mivarex.prescreen.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

public class InstallResultReceiver extends BroadcastReceiver {

    private static String TAG = "InstallResultReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A missing status extra defaults to failure, so such a broadcast is treated like a
            // failed install.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            String pkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            Log.i(TAG, "onReceive: " + status + " pkg: " + pkg);
            if (status == PackageInstaller.STATUS_SUCCESS) {
                Log.i(TAG, "install success");
            } else {
                Log.e(TAG, "install failed");
                String apkFilePath = intent.getStringExtra("file_path");
                Log.d(TAG, "onReceive: apkFilePath=" + apkFilePath);
                // apkInstallFail builds a File from this path, so the broadcast must carry it.
                OTAManager.getInstance().apkInstallFail(apkFilePath);
            }
        }
    }
}
