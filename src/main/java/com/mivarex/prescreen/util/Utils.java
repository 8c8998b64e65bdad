package com.mivarex.prescreen.util;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.model.BSArticleInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the overlay's parts: the settings stored in the preferences file
 * "com.mivarex.prescreen", the news API's request parameters and token, and device checks.
 *
 * The news API's endpoints are named by OKHttpManager (token:
 * https://open.snssdk.com/access_token/register/device/v4/, article stream:
 * https://open.snssdk.com/data/stream/v3/, dislike: https://open.snssdk.com/user/action/batch/v1/);
 * every request carries the common params below (timestamp, nonce, partner, signature).
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Renaming the file or any key below makes every stored setting read as its default again.
     */
    private static final String PREFERENCES_NAME = "com.mivarex.prescreen";

    // Keys and defaults as JunkLogUtil and BSPreScreenSettingsMode use them.
    private static final String KEY_AGREE_PROTOCOL = "agree_protocol";
    private static final String KEY_SHORTCUT = "bs_is_opened_shortcut";
    /**
     * The space and capitals are part of the stored key; changing them resets this switch to its
     * default true.
     */
    private static final String KEY_NEW_GAME_EXPRESS = "bs_is_opened_New Game Express";
    private static final String KEY_RECENT_GAME = "bs_is_opened_recent_game";
    private static final String KEY_GAME_STATISTICS = "bs_is_opened_game_statistics";
    private static final String KEY_GAME_NEWS = "bs_is_opened_game_game_news";

    private static final String KEY_EXIT_TIME = "exit_time";
    private static final String KEY_REFRESH_CHANNEL_TIME = "refresh_channel_time";
    private static final String KEY_CHANNEL_LIST = "channel_list";
    private static final String KEY_NEW_VERSION_FEATURE = "new_version_feature_shown";
    private static final String KEY_SEARCH_ENGINE = "search_engine_selected";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_TOKEN_DUE_TIME = "token_due_time";

    /**
     * The news is refetched when the overlay comes back after this long away.
     */
    private static final long REFRESH_NEWS_INTERVAL = 30 * 60 * 1000L;
    /**
     * The channel list is refetched once this long has passed since the last fetch.
     */
    private static final long REFRESH_CHANNEL_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * The app's version; the new-feature dialog shows once per version.
     */
    private static final String APP_VERSION = "2.1.0";

    /**
     * Partner id and key the news API issues to the app; the signature of the common params is
     * made with the key.
     */
    private static final String NEWS_PARTNER = "YOUR_PARTNER";
    private static final String NEWS_SECURE_KEY = "YOUR_SECURE_KEY";

    /**
     * The user's launcher apps as ['a','b'], written by PrescreenView.GainAppListThread and sent
     * with the article requests; empty until the first scan found an app.
     */
    public static String RECENT_APPS = "";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /* ---------------- protocol and the content switches ---------------- */

    public static boolean isAgreeProtocolAndPolicy(Context context) {
        return getPreferences(context).getBoolean(KEY_AGREE_PROTOCOL, false);
    }

    public static void agreeProtocolAndPolicy(Context context) {
        getPreferences(context).edit().putBoolean(KEY_AGREE_PROTOCOL, true).apply();
    }

    /**
     * Defaults differ: shortcut, new game express and news start on; recent game and statistics
     * start off.
     */
    public static boolean getContentManagerShortCut(Context context) {
        return getPreferences(context).getBoolean(KEY_SHORTCUT, true);
    }

    public static boolean getContentManagerNewGameExpress(Context context) {
        return getPreferences(context).getBoolean(KEY_NEW_GAME_EXPRESS, true);
    }

    public static boolean getContentManagerRecentGame(Context context) {
        return getPreferences(context).getBoolean(KEY_RECENT_GAME, false);
    }

    public static boolean getContentManagerGameStatistics(Context context) {
        return getPreferences(context).getBoolean(KEY_GAME_STATISTICS, false);
    }

    public static boolean getContentManagerNewsGame(Context context) {
        return getPreferences(context).getBoolean(KEY_GAME_NEWS, true);
    }

    /**
     * key is one of the bs_is_opened_* keys above.
     */
    public static void saveSettingsContentManager(Context context, String key, boolean isOpened) {
        // Any key is written as given, so a misspelt key creates a new entry instead of changing a
        // switch.
        getPreferences(context).edit().putBoolean(key, isOpened).apply();
    }

    /* ---------------- timed refresh and the new version dialog ---------------- */

    /**
     * Stores now as the time the user left the overlay (or switched channel).
     */
    public static void updateExitTime(Context context) {
        getPreferences(context).edit().putLong(KEY_EXIT_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * True once REFRESH_NEWS_INTERVAL has passed since the stored exit time; true when none was
     * stored or the clock went back.
     */
    public static boolean isRefreshNewsByExitTime(Context context) {
        return isIntervalPassed(getPreferences(context).getLong(KEY_EXIT_TIME, 0), REFRESH_NEWS_INTERVAL);
    }

    /**
     * True once REFRESH_CHANNEL_INTERVAL has passed since the last channel list fetch.
     */
    public static boolean isRefreshChannelListByExitTime(Context context) {
        return isIntervalPassed(getPreferences(context).getLong(KEY_REFRESH_CHANNEL_TIME, 0),
                REFRESH_CHANNEL_INTERVAL);
    }

    public static void updateRefreshChannelTime(Context context) {
        getPreferences(context).edit().putLong(KEY_REFRESH_CHANNEL_TIME, System.currentTimeMillis()).apply();
    }

    private static boolean isIntervalPassed(long since, long interval) {
        long now = System.currentTimeMillis();
        // since <= 0 means nothing was stored and now < since means the clock went back; both
        // refresh rather than wait. E.g. since 10:00 with 30 minutes gives false at 10:29 and true
        // at 10:30.
        return since <= 0 || now < since || now - since >= interval;
    }

    /**
     * True until updateShowNewVersionFeatureDialogStatus has run for this app version.
     */
    public static boolean isShowNewVersionFeatureDialog(Context context) {
        // The default "" never equals a version, so the first launch shows the dialog; any change
        // to APP_VERSION shows it once more.
        return !APP_VERSION.equals(getPreferences(context).getString(KEY_NEW_VERSION_FEATURE, ""));
    }

    public static void updateShowNewVersionFeatureDialogStatus(Context context) {
        getPreferences(context).edit().putString(KEY_NEW_VERSION_FEATURE, APP_VERSION).apply();
    }

    /* ---------------- channel list cache ---------------- */

    /**
     * The cached channel list JSON, empty when none was saved.
     */
    public static String getCacheChannelList(Context context) {
        return getPreferences(context).getString(KEY_CHANNEL_LIST, "");
    }

    public static void saveChannelList(Context context, String channelList) {
        getPreferences(context).edit().putString(KEY_CHANNEL_LIST, channelList).apply();
    }

    /* ---------------- search engine ---------------- */

    /**
     * The id of the chosen engine (ConstantUtils.SEARCH_ENGINE_ARRAY), 0 (Sogou) by default.
     */
    public static int getSearchEngineSelected(Context context) {
        return getPreferences(context).getInt(KEY_SEARCH_ENGINE, 0);
    }

    public static void saveSearchEngineSelected(Context context, int id) {
        getPreferences(context).edit().putInt(KEY_SEARCH_ENGINE, id).apply();
    }

    /**
     * The name of the chosen engine in the current language; the first engine's for an unknown
     * id.
     */
    public static String getSearchTypeName(Context context) {
        int id = getSearchEngineSelected(context);
        // An unknown id falls back to the first engine, so SEARCH_ENGINE_ARRAY must not be empty.
        ConstantUtils.SearchEngine selected = ConstantUtils.SEARCH_ENGINE_ARRAY[0];
        for (ConstantUtils.SearchEngine engine : ConstantUtils.SEARCH_ENGINE_ARRAY) {
            if (engine.id == id) {
                selected = engine;
                break;
            }
        }
        return context.getString(selected.nameRes);
    }

    /* ---------------- news API: token and request parameters ---------------- */

    public static String getToken(Context context) {
        return getPreferences(context).getString(KEY_ACCESS_TOKEN, "");
    }

    public static void saveTokenKey(Context context, String token) {
        getPreferences(context).edit().putString(KEY_ACCESS_TOKEN, token).apply();
    }

    /**
     * Stores the time (ms) at which the token stops being valid: the time it was received plus
     * the expires_in seconds the server gave with it.
     */
    public static void saveTokenDueTimeStamp(Context context, long dueTimeStamp) {
        getPreferences(context).edit().putLong(KEY_TOKEN_DUE_TIME, dueTimeStamp).apply();
    }

    /**
     * True when there is no token or its due time has come, so a new token must be fetched first.
     */
    public static boolean isTokenDue(Context context) {
        if (TextUtils.isEmpty(getToken(context))) {
            return true;
        }
        // A token with no stored due time reads 0 and so counts as due; at exactly the due time it
        // is already due.
        return System.currentTimeMillis() >= getPreferences(context).getLong(KEY_TOKEN_DUE_TIME, 0);
    }

    /**
     * The device's registration params: udid, openudid, os, os_version, device_model.
     */
    public static HashMap<String, String> getAccessTokenParams(Context context) {
        HashMap<String, String> params = new HashMap<>();
        // ANDROID_ID serves as both udid and openudid, and is "" when the system gives none.
        String deviceId = getDeviceId(context);
        params.put("udid", deviceId);
        params.put("openudid", deviceId);
        params.put("os", "Android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("device_model", Build.MODEL);
        return params;
    }

    /**
     * The article stream params for one category: the token, the device and network, and the
     * user's apps when known.
     */
    public static HashMap<String, String> getArticleListParams(Context context, String category) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", getToken(context));
        params.put("category", category);
        params.put("openudid", getDeviceId(context));
        params.put("os", "Android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("dt", Build.MODEL);
        params.put("device_brand", Build.MANUFACTURER);
        // Only the language code, e.g. "en", without the country.
        params.put("language", Locale.getDefault().getLanguage());
        params.put("ac", getNetworkType(context));
        params.put("type", "1");
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // These resource metrics may leave out system bars, so they can be smaller than
        // getScreenWidthAndHeight's real size.
        params.put("resolution", displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
        // Left out while no scan has filled it, so early requests go without recent_apps.
        if (!TextUtils.isEmpty(RECENT_APPS)) {
            params.put("recent_apps", RECENT_APPS);
        }
        return params;
    }

    /**
     * The params every news API request carries: timestamp (seconds), nonce, partner and
     * signature, the SHA-1 hex of the secure key, timestamp and nonce sorted and joined.
     */
    public static HashMap<String, String> getCommonParams() {
        HashMap<String, String> params = new HashMap<>();
        // Seconds, not milliseconds; each call makes a new timestamp and nonce, so no two
        // signatures match.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // Hex with no leading zeros, up to 16 digits; a negative long gives all 16.
        String nonce = Long.toHexString(new SecureRandom().nextLong());
        String[] parts = new String[]{NEWS_SECURE_KEY, timestamp, nonce};
        // Natural String order, so the joined text and the signature depend only on the three
        // values, not on the array order.
        Arrays.sort(parts);
        params.put("timestamp", timestamp);
        params.put("nonce", nonce);
        params.put("partner", NEWS_PARTNER);
        params.put("signature", sha1(parts[0] + parts[1] + parts[2]));
        return params;
    }

    /**
     * The common params with the device's udid, openudid and os, for the token request.
     */
    public static HashMap<String, String> getCommonParams(String udid, String openudid, String os) {
        // These keys are outside the signed set, and none replaces a common param.
        HashMap<String, String> params = getCommonParams();
        params.put("udid", udid);
        params.put("openudid", openudid);
        params.put("os", os);
        return params;
    }

    /**
     * url with the common params and the access token in its query.
     */
    public static String getUrlByCommonParams(String url, String token) {
        HashMap<String, String> params = getCommonParams();
        params.put("access_token", token);
        StringBuilder sb = new StringBuilder(url);
        // Appends with '&' when url already has a query. HashMap order is unspecified, so param
        // order in the URL varies between calls.
        sb.append(url.contains("?") ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            // UTF-8 URL encoding turns spaces into '+'; a null value is sent as an empty one.
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * The dislike action's JSON body:
     * {"actions":[{"action":"dislike","type":"article","timestamp":s,"group_id":g,"item_id":i,
     * "filter_words":[id]}]}; filterWords is the picked reason's id.
     */
    public static String getDisLikeParams(Context context, BSArticleInfo.DataBean dataBean, String filterWords) {
        JSONObject body = new JSONObject();
        try {
            JSONObject action = new JSONObject();
            action.put("action", "dislike");
            action.put("type", "article");
            action.put("timestamp", System.currentTimeMillis() / 1000);
            action.put("group_id", dataBean.getGroup_id());
            action.put("item_id", dataBean.getItem_id());
            JSONArray words = new JSONArray();
            // With no reason picked, filter_words is sent as an empty array rather than left out.
            if (!TextUtils.isEmpty(filterWords)) {
                words.put(filterWords);
            }
            action.put("filter_words", words);
            body.put("actions", new JSONArray().put(action));
        } catch (JSONException e) {
            // The body returned then holds only what was added before the failure, at worst "{}".
            LogUtils.w(TAG, "getDisLikeParams: " + e);
        }
        return body.toString();
    }

    private static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * "wifi", "mobile" or "unknown", as the article request's ac param.
     */
    private static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active or connected network gives "unknown", as do connected types other than Wi-Fi
        // and mobile.
        if (info == null || !info.isConnected()) {
            return "unknown";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "unknown";
    }

    private static String sha1(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff drops the sign and %02x pads to two digits, e.g. -1 gives "ff" and 10
                // gives "0a"; a digest is 40 characters.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform must support SHA-1 and UTF-8, so this is rethrown unchecked
            // rather than declared.
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /* ---------------- news rows ---------------- */

    /**
     * The label a row shows before the source: the stick text for a pinned article, otherwise
     * the label the server gave (may be empty or null, and the row then hides it).
     */
    public static String getArticleAttrInfo(Context context, BSArticleInfo.DataBean articleBean) {
        // A pinned article shows the stick text even when the server also gave a label.
        if (articleBean.isIs_stick()) {
            return context.getString(R.string.bs_news_attr_stick);
        }
        return articleBean.getLabel();
    }

    /**
     * How long ago behotTime (seconds since the epoch) was: "just now" under a minute, then
     * minutes, then hours under a day, else the date as MM-dd.
     */
    public static String getMinute(Context context, long behotTime) {
        // A behotTime in the future gives a negative diff and shows "just now". Units truncate: a
        // diff of 7199 s shows 1 hour.
        long diff = System.currentTimeMillis() / 1000 - behotTime;
        if (diff < 60) {
            return context.getString(R.string.bs_news_time_just_now);
        }
        if (diff < 60 * 60) {
            return context.getString(R.string.bs_news_time_minutes_ago, diff / 60);
        }
        if (diff < 24 * 60 * 60) {
            return context.getString(R.string.bs_news_time_hours_ago, diff / (60 * 60));
        }
        // No year in the pattern, so items over a year old show only month and day, in the default
        // time zone.
        return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(new Date(behotTime * 1000));
    }

    /**
     * A video length in seconds as m:ss, or h:mm:ss from an hour on.
     */
    public static String formatDuration(int duration) {
        // E.g. 3725 gives "1:02:05" and 65 gives "1:05".
        int hours = duration / 3600;
        int minutes = duration % 3600 / 60;
        int seconds = duration % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /* ---------------- device ---------------- */

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPackageExisted(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // On newer Android, packages this app may not see without a query declaration also
            // read as absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when some activity handles the intent.
     */
    public static boolean isIntentExisted(Context context, Intent intent) {
        // Flags 0 match all handlers, not only default ones; package visibility can hide some.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    /**
     * The display's full size in pixels, {width, height}.
     */
    public static int[] getScreenWidthAndHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include system bars, unlike the resource display metrics.
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Opens url in a browser activity, with title as the page's title extra. The callers' contexts
     * are services, so the activity starts in a new task.
     */
    public static void skipBrowser(Context context, String title, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra("title", title);
        // Starting an activity from a non-activity context throws without FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.w(TAG, "skipBrowser: no browser for " + url);
        }
    }

    /**
     * A byte count as "512 B", "1.5 KB", "12.3 MB" or "1.2 GB" (1024 steps).
     */
    public static String getSizeString(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = new String[]{"KB", "MB", "GB"};
        // Divides once before the loop, so unit starts at KB; unlike getBytesString a space
        // separates value and unit, e.g. 1536 gives "1.5 KB".
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * Installs the APK at path through a PackageInstaller session. The result is broadcast to
     * upgrade.InstallResultReceiver with the path as the extra "file_path"; a session that can't
     * be written sends it STATUS_FAILURE the same way.
     */
    public static void installApkSilent(Context context, String path) {
        Intent resultIntent = new Intent();
        resultIntent.setClassName(context, "com.mivarex.prescreen.upgrade.InstallResultReceiver");
        resultIntent.putExtra("file_path", path);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        File apk = new File(path);
        try {
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // A missing file has length 0 here, and the FileInputStream below then throws, which
            // sends the failure broadcast.
            params.setSize(apk.length());
            int sessionId = installer.createSession(params);
            // The session stays open until after commit; try-with-resources closes it on both
            // success and failure.
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    // fsync makes the written bytes durable before the session is committed.
                    session.fsync(out);
                }
                // The installer fills in the status extras, so the PendingIntent must be mutable.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                // sessionId as request code gives each install its own PendingIntent;
                // FLAG_UPDATE_CURRENT replaces the extras of one with the same id.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, resultIntent, flags);
                session.commit(pendingIntent.getIntentSender());
            }
        } catch (IOException | SecurityException e) {
            LogUtils.w(TAG, "installApkSilent " + path + " failed: " + e);
            resultIntent.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            // resultIntent names its receiver class, so this failure broadcast reaches only
            // InstallResultReceiver.
            context.sendBroadcast(resultIntent);
        }
    }
}
