/*
 * Builds device-detail parameter maps and sends them through Download on background AsyncTasks,
 * one request for an access token and one for a news article list. Each public request method
 * creates an anonymous APIRequestTask, runs it on the shared thread pool and returns at once, so
 * the caller gets no result from the method itself. getResponseInBackground gathers the values and
 * makes the blocking call, getResponseType names the type the base task receives, and onSuccess
 * only hands that result to the base class. The article request reads a stored token through
 * Utils.getToken and adds the address from getIp, a cached location and the screen size.
 */
package com.mivarex.prescreen;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mivarex.prescreen.model.AccessToken;
import com.mivarex.prescreen.model.Article;
import com.mivarex.prescreen.net.APIRequestTask;
import com.mivarex.prescreen.net.Download;
import com.mivarex.prescreen.util.Utils;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * One shared instance is reached through getInstance; the private constructor prevents other
 * instances being made.
 */
public class DataManager {

    private static DataManager INSTANCE;
    private DataManager(){
    }

    private static final Object lockObj = new Object();
    /**
     * The first null check skips the lock once the instance exists, and the second, inside the
     * lock, stops two first callers from each creating an instance.
     */
    public static DataManager getInstance() {
        if (INSTANCE == null) {
            synchronized (lockObj) {
                if (INSTANCE == null) {
                    INSTANCE = new DataManager();
                }
            }
        }

        return INSTANCE;
    }


    public void getAccessToken(final Context context) {
        APIRequestTask<AccessToken> task = new APIRequestTask<AccessToken>() {
            @Override
            public String getResponseInBackground() {

                // Runs on a pool thread. getDeviceId needs the phone-state permission, and without
                // it (or on newer platforms) the call throws; the request then goes without a udid.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                String udid = null;
                try {
                    udid = tm.getDeviceId();
                } catch (SecurityException e) {
                    // sent without udid
                }
                String openudid = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
                String device_model = android.os.Build.MODEL;
                String os = "Android";
                String os_version = Build.VERSION.RELEASE;

                // Unlike the article request, values are put even when null, so a udid that could
                // not be read is still sent under its key.
                HashMap<String,String> map = new HashMap();

                map.put("udid",udid);
                map.put("openudid",openudid);
                map.put("device_model", device_model);
                map.put("os", os);
                map.put("os_version", os_version);

                return Download.requestAccessToken(map);
            }

            @Override
            public Type getResponseType() {
                // Matches the task's generic parameter, a single AccessToken object rather than a
                // list.
                return getObjectType(AccessToken.class);
            }

            @Override
            public void onSuccess(AccessToken accessTokenEntry) {
                super.onSuccess(accessTokenEntry);

            }
        };
        // The thread pool executor lets this task run alongside the article task instead of
        // queuing behind it on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void  getArticleList(final Context context) {
        APIRequestTask<ArrayList<Article>> task = new APIRequestTask<ArrayList<Article>>() {
            @Override
            public String getResponseInBackground() {
                // Reads the token stored locally; nothing here waits for getAccessToken, so the
                // value is whatever is stored when this runs.
                String access_token = Utils.getToken(context);
                String category = "news_game";

                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getImei(int) exists only from API 26, so older devices fail here. Like
                // getSubscriberId it throws without the phone-state permission; the key is then
                // left out.
                String imei = null;
                try {
                    imei = tm.getImei(0);
                } catch (SecurityException e) {
                    // sent without imei
                }
                String device_brand = Build.MANUFACTURER;
                String device_model = Build.MODEL;
                String language = "simplified";
                String ac = "unknown";
                String city = "";
                String ip = getIp();
                String uuid = "";
                String openudid = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
                String imsi = null;
                try {
                    imsi = tm.getSubscriberId();
                } catch (SecurityException e) {
                    // sent without imsi
                }
                String type = "1";
                String os = "Android";
                String os_version = Build.VERSION.RELEASE;

                double latitude = 0;
                double longitude = 0;

                HashMap<String,String> map = new HashMap();

                map.put("access_token",access_token);
                map.put("category",category);

                // Each optional value is added only when it is non-null and non-empty, so a
                // missing value drops its key rather than sending an empty string.
                if(imei!=null&&imei.length()>0) {
                    map.put("imei", imei);
                }

                map.put("dt", device_model);
                map.put("language", language);
                map.put("ac", ac);

                if(ip!=null&&ip.length()>0) {
                    map.put("ip", ip);
                }

                if(uuid!=null&&uuid.length()>0) {
                    map.put("uuid", uuid);
                }

                if(openudid!=null&&openudid.length()>0) {
                    map.put("openudid", openudid);
                }

                if(imsi!=null&&imsi.length()>0) {
                    map.put("imsi", imsi);
                }

                map.put("type", type);
                map.put("os",os);
                map.put("os_version",os_version);

                map.put("device_brand", device_brand);
                if(city!=null&&city.length()>0) {
                    map.put("city", city);
                }

                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Passing true lists only enabled providers; GPS is preferred over network, and if
                // neither is enabled no location keys are sent.
                List<String> providers = locationManager.getProviders(true);

                String provider = null;
                if(providers.contains(LocationManager.GPS_PROVIDER)){
                    provider = LocationManager.GPS_PROVIDER;
                } else if(providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    provider = LocationManager.NETWORK_PROVIDER;
                }
                if(provider != null) {
                    // This is the cached last fix, which may be stale, and no update is requested.
                    // It needs a location permission; without it latitude and longitude are left
                    // out.
                    Location location = null;
                    try {
                        location = locationManager.getLastKnownLocation(provider);
                    } catch (SecurityException e) {
                        // sent without a location
                    }
                    if(location != null){
                        latitude = location.getLatitude(); // 纬度
                        longitude = location.getLongitude(); // 经度

                        // Coordinates go out as Double.toString text, for example a latitude of
                        // 39.9 becomes "39.9".
                        map.put("latitude", Double.toString(latitude));
                        map.put("longitude",Double.toString(longitude));
                    }
                }

                DisplayMetrics  displayMetrics = context.getResources().getDisplayMetrics();
                // Pixel size in the current orientation, written width first, for example
                // "1080x2340" on a portrait screen; in landscape the two numbers swap.
                String widthXheight = displayMetrics.widthPixels+"x"+displayMetrics.heightPixels;
                map.put("resolution", widthXheight);

                return Download.getArticleList(map);
            }

            @Override
            public Type getResponseType() {
                // Marks the response as an array of Article, matching the ArrayList type
                // parameter.
                return getArrayType(Article.class);
            }

            @Override
            public void onSuccess(ArrayList<Article> articleEntryList) {
                super.onSuccess(articleEntryList);

            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Walks every interface and each of its addresses in enumeration order and returns the first
     * address that is not loopback, which may be IPv4 or IPv6 depending on that order. Returns
     * null when only loopback addresses exist or when listing interfaces throws SocketException.
     */
    public static String getIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

}
