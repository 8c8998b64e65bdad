/*
 * Collects per-game usage figures for a time window: which games ran recently, how long and how
 * often each was played, and how much network traffic each used. Recent games come from aggregated
 * UsageStats, sorted newest first. Statistics come from session rows read from an app-usage
 * content provider; these are filtered to installed games, merged per uid, and then given Wi-Fi
 * and mobile byte counts from NetworkStatsManager. A second path rebuilds sessions from raw
 * foreground and background events by splitting them into per-package runs and pairing resume and
 * pause events. The singleton holds mAppDataInfos, mEventListChecked and mNetworkStatsManager as
 * shared working state, and each of these passes overwrites it.
 */
package com.mivarex.prescreen.util;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mivarex.prescreen.model.GameDataInfo;
import com.smartpolicy.core.ProviderPeek;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameDataManager {
    private static final String TAG = "GameDataManager";
    /**
     * Excluded from every game list built here, even when isGame accepts it.
     */
    private static final String PACKAGE_GAME_LAUNCHER = "com.mivarex.gamelauncher";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile GameDataManager sGameDataManager;
    /**
     * Assigned by getGameStatisticsList before getGameDataFlow runs; querySummary relies on it
     * already being set.
     */
    private NetworkStatsManager mNetworkStatsManager;
    /**
     * Event list from getEventList that refreshOneTimeDetailList walks by index across its
     * recursive calls.
     */
    private ArrayList<UsageEvents.Event> mEventListChecked;
    /**
     * Scratch list of per-session entries, refilled by getGameDataInfoListFromDB or
     * refreshOneTimeDetailList. The entries placed in the returned maps are these same objects.
     */
    private ArrayList<GameDataInfo> mAppDataInfos;

    private GameDataManager() {
        mAppDataInfos = new ArrayList<>();
        mEventListChecked = new ArrayList<>();
    }

    /**
     * The unsynchronized null check avoids locking once the instance exists. The second check
     * inside the lock stops two threads that both saw null from each building an instance.
     */
    public static GameDataManager getInstance() {
        if (sGameDataManager == null) {
            synchronized (GameDataManager.class) {
                if (sGameDataManager == null) {
                    sGameDataManager = new GameDataManager();
                }
            }
        }
        return sGameDataManager;
    }

    /**
     * Builds one entry per package from usage stats aggregated over start to end. It keeps only
     * installed games, other than the launcher, with more than one second in the foreground, and
     * fills in only the last-used time and the package name.
     */
    private ArrayList<GameDataInfo> getRecentGameDataInfoListFromUsageList(Context context, long start, long end) throws IllegalAccessException {
        ArrayList<GameDataInfo> result = new ArrayList<>();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (null != usageStatsManager) {
            Map<String, UsageStats> map = usageStatsManager.queryAndAggregateUsageStats(start, end);
            Set<Map.Entry<String, UsageStats>> entries = map.entrySet();
            Iterator<Map.Entry<String, UsageStats>> itr = entries.iterator();
            while (itr.hasNext()) {
                Map.Entry<String, UsageStats> e = itr.next();
                UsageStats stats = e.getValue();
                //过滤掉使用时长极短的应用
                if (stats.getTotalTimeInForeground() > 1000 && isGame(stats.getPackageName()) && !PACKAGE_GAME_LAUNCHER.equals(stats.getPackageName()) && Utils.isPackageExisted(context, stats.getPackageName())) {
                    // Example: a game with 800 in the foreground is dropped, while one with 5000
                    // is kept with its getLastTimeUsed value.
                    result.add(new GameDataInfo(0, 0, stats.getLastTimeUsed(), 0, stats.getPackageName()));
                }
            }
        }
        return result;
    }

    /**
     * Returns the recent-game entries ordered by last-used time, newest first.
     */
    public ArrayList<GameDataInfo> getRecentPackageInfoList(Context context, long start, long end) throws IllegalAccessException {
        ArrayList<GameDataInfo> gameDataInfos = getRecentGameDataInfoListFromUsageList(context, start, end);
        Collections.sort(gameDataInfos, new Comparator<GameDataInfo>() {
            @Override
            public int compare(GameDataInfo info1, GameDataInfo info2) {
                // The arguments are reversed for descending order, so a last-used time of 9000
                // sorts before 4000.
                return Long.compare(info2.getLastUsedTime(), info1.getLastUsedTime());
            }
        });
        return gameDataInfos;
    }

    /**
     * Keys of the map that getGameStatisticsList returns. The values are an ArrayList of
     * GameDataInfo, an Integer count, a Long byte total and an Integer time total, so readers must
     * cast to those types.
     */
    public final static String KEY_GAME_DATA_LIST = "key_game_data_list";
    public final static String KEY_TOTAL_COUNT = "key_total_count";
    public final static String KEY_TOTAL_DATA_FLOW = "key_total_data_flow";
    public final static String KEY_TOTAL_TIME = "key_total_time";


    /**
     * Builds statistics for start to end from the app-usage provider, adds network traffic per
     * game, then sums counts, bytes and times across all games.
     */
    public Map<String, Object> getGameStatisticsList(Context context, long start, long end) throws IllegalAccessException {
        int totalCount = 0;
        long totalDataFlow = 0;
        int totalTime = 0;
        // Must be assigned before getGameDataFlow, whose querySummary calls use it.
        mNetworkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        Map<Integer, GameDataInfo> gameDataInfoMap = getGameDataInfoListFromDB(context, start, end);
        //获取流量流量
        getGameDataFlow(context, start, end, gameDataInfoMap);
        ArrayList<GameDataInfo> gameDataInfoArrayList = new ArrayList<>();
        for (GameDataInfo gameDataInfo : gameDataInfoMap.values()) {
            gameDataInfoArrayList.add(gameDataInfo);
            totalCount += gameDataInfo.getUsedCount();
            totalDataFlow += gameDataInfo.getUseDataFlow();
            // Each game's total goes through TimeUtils.getFormatTime before summing, so
            // KEY_TOTAL_TIME holds the sum of those converted values, not the sum of the raw
            // totals.
            totalTime += (TimeUtils.getFormatTime(gameDataInfo.getUsedTotalTime()));
        }
        Collections.sort(gameDataInfoArrayList, new Comparator<GameDataInfo>() {
            @Override
            public int compare(GameDataInfo info1, GameDataInfo info2) {
                // Sorts by longest total play time first.
                return Long.compare(info2.getUsedTotalTime(), info1.getUsedTotalTime());
            }
        });
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(KEY_GAME_DATA_LIST, gameDataInfoArrayList);
        dataMap.put(KEY_TOTAL_COUNT, totalCount);
        dataMap.put(KEY_TOTAL_TIME, totalTime);
        dataMap.put(KEY_TOTAL_DATA_FLOW, totalDataFlow);
        return dataMap;
    }

    /**
     * Event-based counterpart of getGameDataInfoListFromDB: sessions come from
     * refreshOneTimeDetailList over raw usage events instead of provider rows, then go through the
     * same per-uid merge.
     */
    private Map<Integer, GameDataInfo> getGameDataInfoListFromEventList(Context context, long start, long end) throws IllegalAccessException {
        Map<Integer, GameDataInfo> gameDataInfoMap = new HashMap<>();
        mEventListChecked = getEventList(context, start, end);
        Log.d(TAG, "getGameDataInfoListFromEventList: mEventListChecked.size()=" + mEventListChecked.size());
        // Start index 0 also clears mAppDataInfos before the runs are appended to it.
        refreshOneTimeDetailList(0);

        Log.d(TAG, "getGameDataInfoListFromEventList: mAppDataInfos.size()=" + mAppDataInfos.size());
        for (int i = 0; i < mAppDataInfos.size(); i++) {
            GameDataInfo appDataInfo = mAppDataInfos.get(i);
            // Entries with no positive time are skipped before isGame, so no provider query is
            // made for them.
            if (appDataInfo.getUsedTotalTime() <= 0) {
                continue;
            }
            if (!isGame(appDataInfo.getPackageName())) {
                continue;
            }
            if (PACKAGE_GAME_LAUNCHER.equals(appDataInfo.getPackageName())) {
                continue;
            }
            if (!Utils.isPackageExisted(context, appDataInfo.getPackageName())) {
                continue;
            }
            // Keyed by uid rather than by package so that querySummary can match the NetworkStats
            // buckets, which report uids.
            int uid = getUidByPackageName(context, appDataInfo.getPackageName());
            GameDataInfo gameDataInfo = gameDataInfoMap.get(uid);
            if (gameDataInfo == null) {
                // The first session for a uid becomes the map entry itself. Later sessions for
                // that uid add their time and count onto this object, which is still held in
                // mAppDataInfos too.
                gameDataInfo = appDataInfo;
                if (appDataInfo.getUsedTotalTime() > 1000) {
                    gameDataInfo.addCount();
                } else {
                    continue;
                }
            } else {
                if (appDataInfo.getUsedTotalTime() > 1000) {
                    gameDataInfo.addCount();
                    gameDataInfo.setUsedTotalTime(gameDataInfo.getUsedTotalTime() + appDataInfo.getUsedTotalTime());
                } else {
                    continue;
                }
            }
            gameDataInfoMap.put(uid, gameDataInfo);
        }
        return gameDataInfoMap;
    }

    /**
     * Reads session rows whose start lies strictly between start and end. It keeps those with a
     * positive stop and more than 1000 of use in mAppDataInfos, then merges them per uid as the
     * event-based path does.
     */
    private Map<Integer, GameDataInfo> getGameDataInfoListFromDB(Context context, long start, long end) throws IllegalAccessException {
        Map<Integer, GameDataInfo> gameDataInfoMap = new HashMap<>();
        if (mAppDataInfos != null) {
            mAppDataInfos.clear();
        }
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Both bounds are exclusive, so a session starting exactly at start or at end is not
            // read.
            cursor = contentResolver.query(Uri.parse("content://com.mivarex.AppUsageProvider/appUsage"),
                    new String[]{"pkg", "start", "stop"},
                    "start > " + start + " AND " + "start < " + end, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String pkg = cursor.getString(0);
                    long startTime = cursor.getLong(1);
                    long endTime = cursor.getLong(2);
                    long usedTime = endTime - startTime;
                    // Inside a do-while, continue still runs the moveToNext condition, so a
                    // skipped row advances the cursor. Example: start 10000 and stop 10800 give
                    // 800, which is skipped; a stop of 0 is skipped whatever the start.
                    if (endTime <= 0 || usedTime <= 1000) {
                        continue;
                    }
                    GameDataInfo gameDataInfo = new GameDataInfo();
                    gameDataInfo.setPackageName(pkg);
                    gameDataInfo.setLastUsedTime(endTime);
                    gameDataInfo.setUsedTotalTime(usedTime);
                    mAppDataInfos.add(gameDataInfo);
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally so that the cursor is released even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "getGameDataInfoListFromDB: mAppDataInfos.size()==" + mAppDataInfos.size());
        for (int i = 0; i < mAppDataInfos.size(); i++) {
            GameDataInfo appDataInfo = mAppDataInfos.get(i);
            if (appDataInfo.getUsedTotalTime() <= 0) {
                continue;
            }
            if (!isGame(appDataInfo.getPackageName())) {
                continue;
            }
            if (PACKAGE_GAME_LAUNCHER.equals(appDataInfo.getPackageName())) {
                continue;
            }
            if (!Utils.isPackageExisted(context, appDataInfo.getPackageName())) {
                continue;
            }
            int uid = getUidByPackageName(context, appDataInfo.getPackageName());
            GameDataInfo gameDataInfo = gameDataInfoMap.get(uid);
            if (gameDataInfo == null) {
                gameDataInfo = appDataInfo;
                // Always true here, because the read loop already dropped rows of 1000 or less.
                if (appDataInfo.getUsedTotalTime() > 1000) {
                    gameDataInfo.addCount();
                } else {
                    continue;
                }
            } else {
                if (appDataInfo.getUsedTotalTime() > 1000) {
                    gameDataInfo.addCount();
                    // Example: sessions of 60000 and 30000 for one uid leave a single entry with a
                    // total of 90000 and two addCount calls.
                    gameDataInfo.setUsedTotalTime(gameDataInfo.getUsedTotalTime() + appDataInfo.getUsedTotalTime());
                } else {
                    continue;
                }
            }
            gameDataInfoMap.put(uid, gameDataInfo);
        }
        return gameDataInfoMap;
    }

    /**
     * Adds traffic for each game in the map: Wi-Fi once, then mobile once per active subscription,
     * all accumulating onto the same entries.
     */
    private void getGameDataFlow(Context context, long start, long end, Map<Integer, GameDataInfo> gameDataInfoMap) {
        // Uses an empty subscriber id for the Wi-Fi query.
        querySummary(gameDataInfoMap, ConnectivityManager.TYPE_WIFI, "", start, end);
        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        List<SubscriptionInfo> list = subscriptionManager.getActiveSubscriptionInfoList();
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // A null subscription list leaves only the Wi-Fi totals.
        if (list != null) {
            for (SubscriptionInfo subscriptionInfo : list) {
                String subscriberId = telephonyManager.getSubscriberId(subscriptionInfo.getSubscriptionId());
                querySummary(gameDataInfoMap, ConnectivityManager.TYPE_MOBILE, subscriberId, start, end);
            }
        }
    }

    /**
     * Splits mEventListChecked into runs of consecutive events for the same package, starting at
     * startIndex, and appends one GameDataInfo per run holding the summed resumed-to-paused time;
     * it recurses from the first index of the next run.
     */
    private void refreshOneTimeDetailList(int startIndex) {
        // Only the top-level call clears the list; recursive calls append their runs after the
        // earlier ones.
        if (startIndex == 0 && mAppDataInfos != null) {
            mAppDataInfos.clear();
        }
        ArrayList<UsageEvents.Event> eventRun = new ArrayList<>();
        long time = 0;
        String packageName = null;
        int nextRunStart = 0;
        // nextRunStart records where the next run begins; if the run reaches the end of the
        // list, it is the last index.
        for (int i = startIndex; i < mEventListChecked.size(); i++) {
            // The run's package is taken from its first event, and later events join until one
            // with another package appears.
            if (i == startIndex) {
                eventRun.add(mEventListChecked.get(i));
                packageName = mEventListChecked.get(i).getPackageName();
            } else {
                if (packageName != null) {
                    if (!packageName.equals(mEventListChecked.get(i).getPackageName())) {
                        nextRunStart = i;
                        break;
                    } else {
                        eventRun.add(mEventListChecked.get(i));
                    }
                    if (i == (mEventListChecked.size() - 1)) {
                        nextRunStart = i;
                    }
                }
            }
        }
        //检查 list 是有设置成功
        checkEventList(eventRun);

        // Counts only the pairs at indices 0 and 1, 2 and 3, and so on, whose first event is
        // resumed and second is paused. Example: resumed 1000, paused 4000, resumed 5000, paused
        // 6500 give 3000 + 1500 = 4500.
        for (int i = 1; i < eventRun.size(); i += 2) {
            // In the platform, ACTIVITY_RESUMED and ACTIVITY_PAUSED share their values with
            // MOVE_TO_FOREGROUND and MOVE_TO_BACKGROUND, so these checks match the events
            // getEventList keeps.
            if (eventRun.get(i).getEventType() == UsageEvents.Event.ACTIVITY_PAUSED) {
                if (eventRun.get(i - 1).getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                    time += (eventRun.get(i).getTimeStamp() - eventRun.get(i - 1).getTimeStamp());
                }
            }
        }
        GameDataInfo gameDataInfo = new GameDataInfo(0, time, 0, 0, packageName);
        mAppDataInfos.add(gameDataInfo);
        // Example: packages A, A, B, B, B give a run of A that ends by setting the next start to
        // 2, then a recursive call that reads B up to the last index, 4, and stops there.
        if (nextRunStart < (mEventListChecked.size() - 1)) {
            refreshOneTimeDetailList(nextRunStart);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void checkEventList(ArrayList<UsageEvents.Event> eventList) {
        boolean isCheckAgain = false;
        for (int i = 0; i < (eventList.size() - 1); i += 2) {
            if (!eventList.get(i).getClassName().equals(eventList.get(i + 1).getClassName())) {
                eventList.remove(i);
                isCheckAgain = true;
                break;
            } else {
                if (eventList.get(i).getEventType() != UsageEvents.Event.ACTIVITY_RESUMED) {
                    eventList.remove(i);
                    isCheckAgain = true;
                    break;
                } else {
                    if (eventList.get(i + 1).getEventType() != UsageEvents.Event.ACTIVITY_PAUSED) {
                        eventList.remove(i);
                        isCheckAgain = true;
                        break;
                    }
                }
            }
        }
        if (isCheckAgain) {
            checkEventList(eventList);
        }
    }

    /**
     * Reads every usage event between start and end and keeps only the move-to-foreground and
     * move-to-background events.
     */
    public static ArrayList<UsageEvents.Event> getEventList(Context context, long start, long end) {
        ArrayList<UsageEvents.Event> eventList = new ArrayList<>();
        UsageStatsManager usageStatsManager = ((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        UsageEvents events = usageStatsManager.queryEvents(start, end);
        while (events.hasNextEvent()) {
            // A fresh Event is created on each pass, because getNextEvent fills the object it is
            // given and the list keeps every one.
            UsageEvents.Event e = new UsageEvents.Event();
            events.getNextEvent(e);
            if (e != null && (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND || e.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND)) {
                eventList.add(e);
            }
        }
        return eventList;
    }

    /**
     * Adds received plus sent bytes from each summary bucket to the entry with the matching uid;
     * buckets for uids not in the map are ignored. Example: a bucket with 2000 received and 500
     * sent adds 2500.
     */
    private void querySummary(Map<Integer, GameDataInfo> gameDataInfoMap, int networkType, String subscriberId,
                              long start, long end) {
        NetworkStats.Bucket summaryBucket = new NetworkStats.Bucket();
        NetworkStats summaryStats = null;
        try {
            summaryStats = mNetworkStatsManager.querySummary(networkType, subscriberId, start, end);
            do {
                summaryStats.getNextBucket(summaryBucket);
                GameDataInfo gameDataInfo = gameDataInfoMap.get(summaryBucket.getUid());
                if (gameDataInfo != null) {
                    long useDataFlow = gameDataInfo.getUseDataFlow();
                    long dataFlow = summaryBucket.getRxBytes() + summaryBucket.getTxBytes();
                    useDataFlow += dataFlow;
                    gameDataInfo.setUseDataFlow(useDataFlow);
                }
            } while (summaryStats.hasNextBucket());
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            if (summaryStats != null) {
                summaryStats.close();
            }
        }
    }


    /**
     * Reads the UsageStats field named mLaunchCount by reflection; an IllegalAccessException from
     * reading it propagates to the caller.
     */
    private int getLaunchCount(UsageStats usageStats) throws IllegalAccessException {
        Field field = null;
        try {
            field = usageStats.getClass().getDeclaredField("mLaunchCount");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return (int) field.get(usageStats);
    }

    /**
     * Returns the application uid, or -1 when PackageManager does not know the package.
     */
    public static int getUidByPackageName(Context context, String packageName) {
        int uid = -1;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            uid = packageInfo.applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return uid;
    }

    /**
     * Creates and queries a new ProviderPeek on each call.
     */
    public boolean isGame(String pkg) {
        ProviderPeek peek = new ProviderPeek();
        int mode = peek.query(pkg);
        // 1 marks a package classified as a game
        if (mode == 1) {
            return true;
        }
        return false;
    }
}
