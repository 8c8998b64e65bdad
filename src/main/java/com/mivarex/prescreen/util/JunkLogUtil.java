/*
 * Records home-screen sessions and user clicks as analytics events. homeEnter stores the entry
 * time and a snapshot of feature switches in a private preferences table. homeExit reads that
 * table back, computes the session duration, clears the table and sends one event. The click
 * methods each send a single-field event, and all events pass through ux, which adds version
 * fields and hands the JSON to a platform logger found by reflection.
 */
package com.mivarex.prescreen.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class JunkLogUtil {
    /**
     * Preferences table that carries state from homeEnter to homeExit; homeExit clears it after
     * reading.
     */
    private static final String JUNK_TABLE = "junk_prescreen";
    private static final String PRESCREEN_ENTER = "prescreen_enter";
    private static final String SHORTCUT_OPEN = "shortcut_open";
    private static final String NEWS_OPEN = "news_open";
    private static final String SEARCH_ENGINE = "search_engine";
    private static final String SHORTCUT_COUNTS = "shortcut_counts";
    private static final String CHANNEL = "channel";
    private static final String GAME_EXPRESS = "game_express";
    private static final String RECENT_GAME = "recent_game";
    private static final String GAME_STATISTICS = "game_statistics";
    private static final String PRIVACY_AGREEMENT = "privacy_agreement";

    /**
     * Passed as the first argument of every logger call made by ux.
     */
    private static final String PKG = "com_android_rom";
    /**
     * Must run before homeExit. A later homeEnter overwrites the stored entry time, so only the
     * most recent entry is measured.
     */
    public static void homeEnter(Context context, int shortcuts, String channel) {
        String engine = Utils.getSearchTypeName(context);
        // These defaults decide what is stored when a switch was never set: shortcuts, news and
        // game express are on, while recent games, statistics and the privacy agreement are off.
        SharedPreferences preferences = context.getSharedPreferences("com.mivarex.prescreen", Context.MODE_PRIVATE);
        long enter = System.currentTimeMillis();
        boolean shortcutOpen = preferences.getBoolean("bs_is_opened_shortcut", true);
        boolean newsOpen = preferences.getBoolean("bs_is_opened_game_game_news", true);
        boolean isGameExpressOpen = preferences.getBoolean("bs_is_opened_New Game Express", true);
        boolean isRecentGameOpen = preferences.getBoolean("bs_is_opened_recent_game", false);
        boolean isGameStatisticsOpen = preferences.getBoolean("bs_is_opened_game_statistics", false);
        boolean isPrivacyAgreement = preferences.getBoolean("agree_protocol", false);

        // commit writes synchronously, so the values are persisted before homeExit reads them.
        context.getSharedPreferences(JUNK_TABLE, Context.MODE_PRIVATE)
                .edit().putLong(PRESCREEN_ENTER, enter)
                .putBoolean(SHORTCUT_OPEN, shortcutOpen)
                .putBoolean(NEWS_OPEN, newsOpen)
                .putString(SEARCH_ENGINE, engine)
                .putInt(SHORTCUT_COUNTS, shortcuts)
                .putString(CHANNEL, channel)
                .putBoolean(GAME_EXPRESS, isGameExpressOpen)
                .putBoolean(RECENT_GAME, isRecentGameOpen)
                .putBoolean(GAME_STATISTICS, isGameStatisticsOpen)
                .putBoolean(PRIVACY_AGREEMENT, isPrivacyAgreement)
                .commit();
    }

    /**
     * Sends nothing unless homeEnter has stored a positive time since the last exit, and nothing
     * when the clock reads at or before that time.
     */
    public static void homeExit(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(JUNK_TABLE, Context.MODE_PRIVATE);
        long enter = preferences.getLong(PRESCREEN_ENTER, 0);
        if (enter > 0) {
            long exit = System.currentTimeMillis();
            if (exit > enter) {
                // Example: an entry at 100000 and an exit at 160000 report a duration of 60000.
                long duration = exit - enter;
                boolean shortcutOpen = preferences.getBoolean(SHORTCUT_OPEN, true);
                boolean newsOpen = preferences.getBoolean(NEWS_OPEN, true);
                String engine = preferences.getString(SEARCH_ENGINE, "");
                int shortcutCounts = preferences.getInt(SHORTCUT_COUNTS, 0);
                String channel = preferences.getString(CHANNEL, "");
                boolean isGameExpressOpen = preferences.getBoolean(GAME_EXPRESS, true);
                boolean isRecentGameOpen = preferences.getBoolean(RECENT_GAME, false);
                boolean isGameStatisticsOpen = preferences.getBoolean(GAME_STATISTICS, false);
                boolean isPrivacyAgreement = preferences.getBoolean(PRIVACY_AGREEMENT, false);

                // The table is cleared before sending, so a second homeExit without a new
                // homeEnter finds enter as 0 and sends nothing. When exit is not after enter, the
                // table is left unchanged.
                preferences.edit().clear().commit();

                JSONObject object = new JSONObject();
                try {
                    object.put("shortcuts_state", shortcutOpen);
                    object.put("game_news_state", newsOpen);
                    object.put("duration", duration);
                    object.put("shortcuts_list_length", shortcutCounts);
                    object.put("search_engine", engine);
                    object.put("app_version", "2.1.0");
                    object.put("channel", channel);
                    object.put("game_express_stats", isGameExpressOpen);
                    object.put("recent_games_stats", isRecentGameOpen);
                    object.put("daily_statistics_stats", isGameStatisticsOpen);
                    object.put("privacy_agreement_stats", isPrivacyAgreement);
                    ux("1470000", object, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * This and the click methods below each put one field into a new JSON object and send it under
     * their own event id.
     */
    public static void clickLog(String iconUrl) {
        JSONObject object = new JSONObject();
        try {
            object.put("icon_url", iconUrl);
            ux("1470001", object, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    public static void newsClick(String channel) {
        JSONObject object = new JSONObject();
        try {
            object.put("channel", channel);
            ux("1470002", object, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void shortcutClick(String id) {
        JSONObject object = new JSONObject();
        try {
            object.put("shortcut_id", id);
            ux("1470003", object, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void startRecentGame(String packageName) {
        JSONObject object = new JSONObject();
        try {
            object.put("package", packageName);
            ux("1470009", object, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds the version name and code to the object, then calls the static ux(String, String,
     * String, boolean) of android.util.JunkLog through reflection. The arguments are PKG, the
     * event id, the JSON text and the realtime flag. If that class or method is absent, or the
     * call throws, the exception is printed and the event is dropped. Every caller here passes
     * realtime as false.
     */
    private static void ux(String eventId, JSONObject object, boolean realtime) {
        Class junkLogClass = null;
        try {
            if (object != null) {
                object.put("app_version_name", "2.1.0");
                object.put("app_version_code", 2020010000);
            }
            String json = object.toString();
            // The class and method are looked up again on every call; nothing is cached between
            // events.
            junkLogClass = Class.forName("android.util.JunkLog");
            Method method = junkLogClass.getDeclaredMethod("ux", String.class, String.class, String.class, boolean.class);
            method.invoke(null, PKG, eventId, json, realtime);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
