package com.mivarex.prescreen.games;

import static com.mivarex.prescreen.games.GamesTestSupport.MINUTE;
import static com.mivarex.prescreen.games.GamesTestSupport.bindRow;
import static com.mivarex.prescreen.games.GamesTestSupport.context;
import static com.mivarex.prescreen.games.GamesTestSupport.idle;
import static com.mivarex.prescreen.games.GamesTestSupport.inflateCard;
import static com.mivarex.prescreen.games.GamesTestSupport.install;
import static com.mivarex.prescreen.games.GamesTestSupport.session;
import static com.mivarex.prescreen.games.GamesTestSupport.usageStats;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.JunkLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.model.GameDataInfo;
import com.mivarex.prescreen.util.GameDataManager;
import com.mivarex.prescreen.util.JunkLogUtil;
import com.mivarex.prescreen.util.TimeUtils;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.prescreen.view.GameStatisticsView;
import com.mivarex.prescreen.view.RecentGamesView;
import com.mivarex.stub.AppUsageProvider;
import com.mivarex.stub.NetworkStatsService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The recent games card, the daily game statistics card and the event log. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameCardsTest {

    private NetworkStatsService mNetStats;
    private long mNow;
    private long mMidnight;

    @Before
    public void setUp() {
        // The cards' loading tasks run at once; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(AppUsageProvider.class, AppUsageProvider.AUTHORITY);
        mNetStats = NetworkStatsService.register();
        synchronized (JunkLog.EVENTS) {
            JunkLog.EVENTS.clear();
        }
        mNow = System.currentTimeMillis();
        mMidnight = TimeUtils.getStartTimeOfDay(mNow);
    }

    /** Job 1: the week's installed games, newest first, at most 8; arrow, tap and logs. */
    @Test
    public void recentGamesCardListsGamesExpandsAndLaunches() throws Exception {
        for (int i = 0; i < 9; i++) {
            install("com.game.g" + i, "Game " + i, true, 10100 + i);
            usageStats("com.game.g" + i, 10 * MINUTE, mNow - (i + 1) * MINUTE);
        }
        install("com.example.notes", "Notes", false, 10200);
        usageStats("com.example.notes", 30 * MINUTE, mNow);
        RecentGamesView card = inflateCard(R.layout.card_recent_games);
        List<String> heights = new ArrayList<>();
        card.setRecentGamesHeightChanngListner(new RecentGamesView.RecentGamesHeightChanngListner() {
            @Override
            public void updateRecentGamesHeight(boolean hasData, boolean showAllItem) {
                heights.add("update " + hasData + " " + showAllItem);
            }

            @Override
            public void startAnimation(boolean isShow) {
                heights.add("animate " + isShow);
            }
        });

        card.refreshGameData();
        idle();

        RecyclerView grid = card.findViewById(R.id.recent_games_recyclerview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.card_sub_title).getVisibility());
        assertEquals(8, grid.getAdapter().getItemCount());
        View first = bindRow(grid, 0);
        assertEquals("Game 0", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.icon)).getDrawable());
        assertEquals("Game 7", ((TextView) bindRow(grid, 7).findViewById(R.id.title)).getText().toString());

        View arrow = card.findViewById(R.id.card_edit_view);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        arrow.performClick();
        arrow.performClick();
        assertEquals("[update true false, animate false, animate true]", heights.toString());

        first.performClick();
        Intent started = shadowOf(context()).getNextStartedActivity();
        assertEquals("com.game.g0", started.getComponent().getPackageName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("[1470001 /home/recent_games_expand, 1470009 com.game.g0]", events("icon_url", "package"));
    }

    /** Job 2: today's totals, the top three with "other", the reminder; no rows is empty. */
    @Test
    public void gameStatisticsCardShowsTodaysTotalsTopGamesAndReminder() throws Exception {
        GameStatisticsView card = inflateCard(R.layout.card_game_statistics);
        card.refreshGameStatisticsData();
        idle();
        TextView subTitle = card.findViewById(R.id.card_sub_title);
        assertEquals(View.VISIBLE, subTitle.getVisibility());
        assertEquals(context().getString(R.string.game_statistics_no_game_statistics), subTitle.getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.content_view).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.card_edit_view).getVisibility());

        playToday("com.game.a", "Alpha", 10301, 100, 100);
        playToday("com.game.b", "Beta", 10302, 50);
        playToday("com.game.c", "Gamma", 10303, 30);
        playToday("com.game.d", "Delta", 10304, 20);
        install("com.example.video", "Video", false, 10305);
        session("com.example.video", mMidnight + 9, mMidnight + 9 + 100 * MINUTE);
        mNetStats.addTraffic(NetworkStatsService.WIFI, 10301, mMidnight + 1, 1024 * 1024, 0);
        mNetStats.addTraffic(NetworkStatsService.WIFI, 10302, mMidnight + 1, 256 * 1024, 256 * 1024);
        mNetStats.addTraffic(NetworkStatsService.WIFI, 10305, mMidnight + 1, 1024 * 1024, 0);

        card.refreshGameStatisticsData();
        idle();

        assertEquals(View.VISIBLE, card.findViewById(R.id.content_view).getVisibility());
        assertEquals(View.GONE, subTitle.getVisibility());
        assertEquals("300", text(card, R.id.txt_total_time));
        assertEquals("5", text(card, R.id.txt_total_count));
        assertEquals("1.5MB", text(card, R.id.txt_total_data_flow));
        assertEquals(View.VISIBLE, card.findViewById(R.id.txt_reminder).getVisibility());

        card.findViewById(R.id.card_edit_view).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.li_top_game_statistics).getVisibility());
        assertEquals("[Alpha 200min, Beta 50min, Gamma 30min, Other 20min]", rows(card));
        assertEquals("[1470001 /home/daily_statistics_expand]", events("icon_url", "package"));
    }

    /**
     * What counts as a game: an installed app of the game category, not the game launcher, used
     * more than a second; none of them leaves the recent games card empty. Sessions of the
     * statistics need a stop and more than a second; packages of one uid are one game.
     */
    @Test
    public void onlyInstalledGamesUsedMoreThanASecondCount() throws Exception {
        install("com.example.notes", "Notes", false, 10401);
        usageStats("com.example.notes", 30 * MINUTE, mNow - MINUTE);
        install("com.mivarex.gamelauncher", "Game launcher", true, 10402);
        usageStats("com.mivarex.gamelauncher", 30 * MINUTE, mNow - MINUTE);
        install("com.game.brief", "Brief", true, 10403);
        usageStats("com.game.brief", 1000, mNow - MINUTE);
        usageStats("com.game.gone", 30 * MINUTE, mNow - MINUTE);
        RecentGamesView card = inflateCard(R.layout.card_recent_games);

        card.refreshGameData();
        idle();

        TextView subTitle = card.findViewById(R.id.card_sub_title);
        assertEquals(View.VISIBLE, subTitle.getVisibility());
        assertEquals(context().getString(R.string.no_recent_game), subTitle.getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.recent_games_recyclerview).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.card_edit_view).getVisibility());

        install("com.game.one", "One", true, 10404);
        install("com.game.one.extra", "One extra", true, 10404);
        session("com.game.one", mMidnight + 1, mMidnight + 1 + 5 * MINUTE);
        session("com.game.one.extra", mMidnight + 2, mMidnight + 2 + 3 * MINUTE);
        session("com.game.one", mMidnight + 3, mMidnight + 3 + 1000);
        session("com.game.one", mMidnight + 4, 0);
        session("com.example.notes", mMidnight + 5, mMidnight + 5 + 9 * MINUTE);
        Map<String, Object> day = GameDataManager.getInstance().getGameStatisticsList(context(), mMidnight, mNow);
        List<GameDataInfo> games = (List<GameDataInfo>) day.get(GameDataManager.KEY_GAME_DATA_LIST);
        assertEquals(1, games.size());
        assertEquals(2, games.get(0).getUsedCount());
        assertEquals(8 * MINUTE, games.get(0).getUsedTotalTime());
        assertEquals(8, day.get(GameDataManager.KEY_TOTAL_TIME));
    }

    /** Recent games look one week back; the statistics look at today, from after midnight. */
    @Test
    public void recentGamesCoverAWeekAndStatisticsToday() throws Exception {
        install("com.game.week", "Week", true, 10501);
        usageStats("com.game.week", 10 * MINUTE, mNow - 6 * 24 * 60 * MINUTE);
        install("com.game.old", "Old", true, 10502);
        usageStats("com.game.old", 10 * MINUTE, mNow - 8 * 24 * 60 * MINUTE);
        RecentGamesView recent = inflateCard(R.layout.card_recent_games);
        recent.refreshGameData();
        idle();
        RecyclerView grid = recent.findViewById(R.id.recent_games_recyclerview);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Week", ((TextView) bindRow(grid, 0).findViewById(R.id.title)).getText().toString());

        session("com.game.week", mMidnight - 60 * MINUTE, mMidnight + 60 * MINUTE);
        session("com.game.week", mMidnight, mMidnight + 7 * MINUTE);
        session("com.game.week", mMidnight + 1, mMidnight + 1 + 2 * MINUTE);
        mNetStats.addTraffic(NetworkStatsService.WIFI, 10501, mMidnight - 1, 4096, 0);
        mNetStats.addTraffic(NetworkStatsService.WIFI, 10501, mMidnight + 1, 2048, 0);
        GameStatisticsView today = inflateCard(R.layout.card_game_statistics);
        today.refreshGameStatisticsData();
        idle();
        assertEquals("2", text(today, R.id.txt_total_time));
        assertEquals("1", text(today, R.id.txt_total_count));
        assertEquals("2.0KB", text(today, R.id.txt_total_data_flow));
        assertEquals(View.GONE, today.findViewById(R.id.txt_reminder).getVisibility());
    }

    /** Three games that make up the day have no "other" row; more games add one with the rest. */
    @Test
    public void topThreeAndOtherSplit() throws Exception {
        playToday("com.game.a", "Alpha", 10601, 40);
        playToday("com.game.b", "Beta", 10602, 30);
        playToday("com.game.c", "Gamma", 10603, 10);
        mNetStats.addTraffic(NetworkStatsService.WIFI, 10601, mMidnight + 1, 100, 0);
        GameStatisticsView card = inflateCard(R.layout.card_game_statistics);
        card.refreshGameStatisticsData();
        idle();
        assertEquals("[Alpha 40min, Beta 30min, Gamma 10min]", rows(card));

        playToday("com.game.d", "Delta", 10604, 15);
        playToday("com.game.e", "Epsilon", 10605, 5);
        card.refreshGameStatisticsData();
        idle();
        assertEquals("[Alpha 40min, Beta 30min, Delta 15min, Other 15min]", rows(card));
        RecyclerView list = card.findViewById(R.id.top_recycler_view);
        View other = bindRow(list, 3);
        assertNotNull(((ImageView) other.findViewById(R.id.icon)).getDrawable());
        float[] share = ReflectionHelpers.getField(other.findViewById(R.id.progress_bar), "mProgress");
        assertArrayEquals(new float[]{15 / 100f}, share, 0.0001f);
        float[] first = ReflectionHelpers.getField(bindRow(list, 0).findViewById(R.id.progress_bar), "mProgress");
        assertArrayEquals(new float[]{40 / 100f}, first, 0.0001f);
    }

    /** Job 5: entering and leaving log the state and the time spent; a second exit logs nothing. */
    @Test
    public void enterAndExitReachTheEventLog() throws Exception {
        Utils.agreeProtocolAndPolicy(context());
        Utils.saveSettingsContentManager(context(), "bs_is_opened_recent_game", true);
        JunkLogUtil.homeEnter(context(), 6, "recommend");
        Thread.sleep(20);
        JunkLogUtil.homeExit(context());
        JunkLogUtil.homeExit(context());

        assertEquals(1, JunkLog.EVENTS.size());
        String[] event = JunkLog.EVENTS.get(0);
        assertEquals("com_android_rom", event[0]);
        assertEquals("1470000", event[1]);
        assertEquals("false", event[3]);
        JSONObject json = new JSONObject(event[2]);
        assertTrue(json.getLong("duration") >= 20);
        assertEquals(6, json.getInt("shortcuts_list_length"));
        assertEquals("recommend", json.getString("channel"));
        assertEquals(Utils.getSearchTypeName(context()), json.getString("search_engine"));
        assertTrue(json.getBoolean("shortcuts_state"));
        assertTrue(json.getBoolean("game_news_state"));
        assertTrue(json.getBoolean("game_express_stats"));
        assertTrue(json.getBoolean("recent_games_stats"));
        assertTrue(!json.getBoolean("daily_statistics_stats"));
        assertTrue(json.getBoolean("privacy_agreement_stats"));
        assertEquals("2.1.0", json.getString("app_version_name"));
        assertEquals(2020010000, json.getInt("app_version_code"));
    }

    /** An installed game played today in sessions of the given minutes, after midnight. */
    private void playToday(String pkg, String label, int uid, int... minutes) {
        install(pkg, label, true, uid);
        for (int i = 0; i < minutes.length; i++) {
            session(pkg, mMidnight + 1 + i, mMidnight + 1 + i + minutes[i] * MINUTE);
        }
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** The top games list as "name time". */
    private static String rows(View card) {
        RecyclerView list = card.findViewById(R.id.top_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = bindRow(list, i);
            rows.add(text(row, R.id.app_name) + " " + text(row, R.id.use_time));
        }
        return rows.toString();
    }

    /** The logged events as "id value", the value of the first of the keys present. */
    private static String events(String... keys) throws Exception {
        List<String> out = new ArrayList<>();
        synchronized (JunkLog.EVENTS) {
            for (String[] event : JunkLog.EVENTS) {
                JSONObject json = new JSONObject(event[2]);
                for (String key : keys) {
                    if (json.has(key)) {
                        out.add(event[1] + " " + json.getString(key));
                        break;
                    }
                }
            }
        }
        return out.toString();
    }
}
