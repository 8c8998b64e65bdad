/*
 * Checks a server for a newer app version, records it in the "upgrade_version" preferences, and
 * drives the download and install of its APK. One shared instance holds the state: one check
 * listener, one download listener, the version being downloaded and an application context.
 * checkAppVersion posts a JSON request, CheckVersionCallBack parses the reply, and
 * saveCheckVersion compares the result against the stored version. getLatestVersion later reads
 * that stored record back. Downloads run in DownloadService, which reports through a Messenger to
 * a main-thread handler; the handler forwards each event to the listener and installs the APK when
 * the download is done.
 */
package com.mivarex.prescreen.upgrade;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.mivarex.prescreen.App;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.net.okhttp.OkHttpCallBackUtil;
import com.mivarex.prescreen.net.okhttp.OkhttpUtil;
import com.mivarex.prescreen.services.DownloadService;
import com.mivarex.prescreen.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OTAManager {
    private static final String TAG = "OTAManager";

    private static OTAManager INSTANCE;
    private static final Object lockObj = new Object();

    private CheckVersionListener mCheckVersionListener;
    private OnDownloadListener mOnDownloadListener;
    /**
     * Set when a download starts and cleared on pause, error or completion; appDownloading
     * compares against it.
     */
    private Version mDownloadingVersion;
    /**
     * Application context kept from startDownload. It is used for the silent install and for
     * clearing the notification after a failed install.
     */
    private Context mDownloadContext;

    private Messenger mMessenger;
    /**
     * True while a version request is in flight. It is set before the request and cleared in both
     * callback outcomes, so a second call made meanwhile returns early.
     */
    private boolean isCheckingVersion;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread the
     * messages are sent from.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DownloadService.MSG_ERROR:
                    if (mOnDownloadListener != null) {
                        mOnDownloadListener.onDownloadError();
                    }
                    // Clearing the downloading version means the next click starts a new download
                    // instead of pausing.
                    mDownloadingVersion = null;
                    break;
                case DownloadService.MSG_PROGRESS:
                    if (mOnDownloadListener != null) {
                        long read = msg.getData().getLong("read");
                        long total = msg.getData().getLong("total");
                        mOnDownloadListener.onDownloading(read, total);
                    }
                    break;
                case DownloadService.MSG_PAUSE:
                    if (mOnDownloadListener != null) {
                        long read = msg.getData().getLong("read");
                        long total = msg.getData().getLong("total");
                        mOnDownloadListener.onDownloadPause(read, total);
                    }
                    break;
                case DownloadService.MSG_START:
                    if (mOnDownloadListener != null) {
                        Version version = null;
                        // The version arrives in the message's Bundle as a serialized object,
                        // which is why Version implements Serializable.
                        if (msg.getData() != null) {
                            version = (Version) msg.getData().getSerializable("version");
                        }
                        mOnDownloadListener.onDownloadStart(version);
                    }
                    break;
                case DownloadService.MSG_DONE:
                    String filePath = msg.getData().getString("file_path");
                    if (mOnDownloadListener != null) {
                        mOnDownloadListener.onDownloadSuccess(filePath);
                    }
                    // The install runs even when no listener is registered, using the application
                    // context saved when the download started; an empty path skips it.
                    if (mDownloadContext != null && !TextUtils.isEmpty(filePath)) {
                        Utils.installApkSilent(mDownloadContext, filePath);
                    }
                    mDownloadingVersion = null;
                    break;
                default:
                    break;
            }
        }
    };

    public static OTAManager getInstance() {
        if (INSTANCE == null) {
            // The lock is taken only while no instance exists. The second null check stops two
            // threads that both passed the first check from each creating an instance.
            synchronized (lockObj) {
                if (INSTANCE == null) {
                    INSTANCE = new OTAManager();
                }
            }
        }

        return INSTANCE;
    }

    private OTAManager() {
        // mHandler is a field initializer, so it already exists when the constructor wraps it;
        // DownloadService sends its events to this Messenger.
        mMessenger = new Messenger(mHandler);
    }

    /**
     * Returns the stored name only if it sorts after "2.1.0" when compared as strings, character
     * by character. For example, "2.2.0" is newer because its third character '2' is greater than
     * '1'. A stored name that does not sort after it is deleted, which also makes getLatestVersion
     * return null from then on. An empty or missing name returns null without deleting anything.
     */
    public static String getLatestVersionName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("upgrade_version",
                Context.MODE_PRIVATE);
        String newVersion = preferences.getString("latest_version", "");
        if (!TextUtils.isEmpty(newVersion)) {
            if (newVersion.compareTo("2.1.0") > 0) {
                return newVersion;
            } else {
                preferences.edit().remove("latest_version").commit();
            }
        }
        return null;
    }

    public static Version getLatestVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("upgrade_version",
                Context.MODE_PRIVATE);
        Version version = null;
        // Builds a Version from whatever is stored, without comparing it to the installed version.
        // Missing fields fall back to empty strings and a size of 0.
        if (preferences.contains("latest_version")) {
            version = new Version();
            version.versionName = preferences.getString("latest_version", "");
            version.fileUrl = preferences.getString("app_url", "");
            version.fileSize = preferences.getLong("app_size", 0);
            version.description = preferences.getString("upgrade_desc", "");
        }
        return version;
    }

    public void checkAppVersion(final Context context) {
        checkAppVersion(context, false);
    }

    public void checkAppVersion(final Context context, boolean force) {
        // Returns at once while a request is outstanding, even when forced.
        if (isCheckingVersion) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("upgrade_version", Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so the difference exceeds a day and the first check
        // always goes ahead.
        long lastTime = sp.getLong("last_check_version_time", 0);
        long currentTime = System.currentTimeMillis();
        // check at most once a day unless forced or the clock went back
        if (!force && currentTime >= lastTime && currentTime - lastTime <= DateUtils.DAY_IN_MILLIS) {
            return;
        }

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The identifier of phone slot 0 is sent in the request body.
        String imei = telephonyManager.getImei(0);

        HashMap<String, String> head = new HashMap<>();
        head.put("AppID", "YOUR_APP_ID");
        head.put("Connection", "close");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("keywords", "2.1.0");
            jsonObject.put("cmpmethod", 1);
            jsonObject.put("imei", imei);
            // Build.TYPE "user" maps to "release"; any other type, such as "userdebug" or "eng",
            // maps to "debug".
            String version = Build.TYPE.equalsIgnoreCase("user") ? "release" : "debug";
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the first put fails, the object is empty, no request is sent and isCheckingVersion
        // stays false.
        if (jsonObject.length() > 0) {
            isCheckingVersion = true;
            OkhttpUtil.okHttpPost("https://appcfg.vendor.example:8088/api/checkcfg/YOUR_APP_ID",
                    jsonObject.toString(), head, new CheckVersionCallBack(context, force));
        }
    }

    /**
     * Records the check time first, whatever the reply, so the daily limit counts from this check.
     * It reports a new version whenever the size, name or URL differs from the stored record, not
     * only when the version is higher. For example, a reply with the same name and URL but a
     * different size counts as new and overwrites all four stored fields. A null version, as
     * returned when the server code is not 0, only updates the time.
     */
    private static boolean saveCheckVersion(Context context, Version version) {
        boolean isFoundNewVersion = false;
        SharedPreferences preferences = context.getSharedPreferences("upgrade_version",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_check_version_time", System.currentTimeMillis()).commit();

        if (version != null) {
            String oldVersion = preferences.getString("latest_version", "");
            String oldUrl = preferences.getString("app_url", "");
            long oldSize = preferences.getLong("app_size", 0);

            if (oldSize != version.fileSize || !oldVersion.equals(version.versionName) || !oldUrl.equals(version.fileUrl)) {
                editor.putString("upgrade_desc", version.description)
                        .putString("app_url", version.fileUrl)
                        .putString("latest_version", version.versionName)
                        .putLong("app_size", version.fileSize)
                        .commit();
                isFoundNewVersion = true;
            }
        }

        return isFoundNewVersion;
    }

    public void setCheckVersionListener(CheckVersionListener listener) {
        mCheckVersionListener = listener;
    }

    public void startDownload(Context context, Version version) {
        // Without a network connection only a toast is shown and no state changes.
        if (Utils.isNetworkConnected(context)) {
            mDownloadContext = context.getApplicationContext();
            DownloadService.startDownload(context, version, mMessenger);

            // Recorded after the service is asked to start, so appDownloading reports true for
            // this version until a pause, error or completion clears it.
            mDownloadingVersion = version;
        } else {
            Utils.showToast(context, R.string.refresh_network_error_tips, Toast.LENGTH_SHORT);
        }
    }

    public void downloadPause(Context context, Version version) {
        DownloadService.downloadPause(context, version);

        // Cleared at once rather than when the service confirms the pause, so the following click
        // starts the download again.
        mDownloadingVersion = null;
    }

    public boolean appDownloading(Version version) {
        // Matching uses Version.equals: same URL, name and size.
        return mDownloadingVersion != null && mDownloadingVersion.equals(version);
    }


    public interface CheckVersionListener {
        void onVersionNotFound();

        void onFoundNewVersion(Version version);
    }

    public interface OnDownloadListener {
        void onDownloadStart(Version version);

        void onDownloading(long read, long total);

        void onDownloadPause(long read, long total);

        void onDownloadError();

        void onDownloadSuccess(String filePath);

        void apkInstallFail(String apkFilePath);
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        mOnDownloadListener = listener;
    }

    public void apkInstallFail(String apkFilePath) {
        if (mDownloadContext == null) {
            // The result can arrive after the process restarted, before any download in it.
            mDownloadContext = App.getApplication();
        }
        // clearNotification reads mDownloadContext, which the check above guarantees is set. The
        // listener is told last, after the file is deleted and the notification cleared.
        Utils.showToast(mDownloadContext, R.string.install_fail, Toast.LENGTH_SHORT);
        File file = new File(apkFilePath);
        if (file.exists()) {
            file.delete();
        }
        clearNotification();
        if (mOnDownloadListener != null) {
            mOnDownloadListener.apkInstallFail(apkFilePath);
        }
    }

    /**
     * Cancels the notification posted under id 1, using the context set in startDownload or
     * apkInstallFail.
     */
    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager)
                mDownloadContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) notificationManager.cancel(1);
    }

    /**
     * Handles the reply to checkAppVersion; the force flag decides whether a check that finds
     * nothing is reported.
     */
    public class CheckVersionCallBack extends OkHttpCallBackUtil<Version> {
        private Context context;
        private boolean force;

        public CheckVersionCallBack(Context context, boolean force) {
            this.context = context;
            this.force = force;
        }

        @Override
        public Version onParseResponse(Call call, Response response) throws IOException {
            try {
                String res = response.body().string();
                Log.v(TAG, res);
                Gson gson = new Gson();
                TypeToken<BaseModel<Version>> baseModelType = new TypeToken<BaseModel<Version>>() {
                };
                BaseModel<Version> result = gson.fromJson(res, baseModelType.getType());
                // A non-zero code, or an empty body that Gson parses to null, yields null, which
                // onResponse treats as no new version.
                if (result != null && result.code == 0) {
                    return result.data;
                }
            } catch (Exception e) {
                // An unreadable reply is a failed check, not "no new version".
                throw new IOException(e);
            }
            return null;
        }

        @Override
        public void onFailure(Call call, Exception e) {
            // A failed request only clears the in-flight flag. No timestamp is saved, so the next
            // unforced call tries again.
            isCheckingVersion = false;
        }

        @Override
        public void onResponse(Version version) {
            if (saveCheckVersion(context, version)) {
                if (mCheckVersionListener != null) {
                    mCheckVersionListener.onFoundNewVersion(version);
                }
            } else {
                // Only a forced check reports that nothing new was found, so automatic daily
                // checks stay silent.
                if (force) {
                    if (mCheckVersionListener != null) {
                        mCheckVersionListener.onVersionNotFound();
                    }
                }
            }
            isCheckingVersion = false;
        }
    }
}
