/*
 * Robolectric tests of the rules behind the game cards. Each test installs packages, seeds usage
 * stats, sessions and network traffic through the GamesTestSupport helpers, then refreshes a card
 * and idles the main looper before reading its views. setUp registers AppUsageProvider and a
 * NetworkStatsService and fixes mNow and mMidnight, the start of today; every time window below is
 * measured from these two values.
 */
package com.mivarex.prescreen.games;

import static com.mivarex.prescreen.games.GamesTestSupport.MINUTE;
import static com.mivarex.prescreen.games.GamesTestSupport.bindRow;
import static com.mivarex.prescreen.games.GamesTestSupport.context;
import static com.mivarex.prescreen.games.GamesTestSupport.idle;
import static com.mivarex.prescreen.games.GamesTestSupport.inflateCard;
import static com.mivarex.prescreen.games.GamesTestSupport.install;
import static com.mivarex.prescreen.games.GamesTestSupport.playToday;
import static com.mivarex.prescreen.games.GamesTestSupport.rows;
import static com.mivarex.prescreen.games.GamesTestSupport.session;
import static com.mivarex.prescreen.games.GamesTestSupport.text;
import static com.mivarex.prescreen.games.GamesTestSupport.usageStats;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.model.GameDataInfo;
import com.mivarex.prescreen.util.GameDataManager;
import com.mivarex.prescreen.util.TimeUtils;
import com.mivarex.prescreen.view.GameStatisticsView;
import com.mivarex.prescreen.view.ProgressView;
import com.mivarex.prescreen.view.RecentGamesView;
import com.mivarex.stub.AppUsageProvider;
import com.mivarex.stub.NetworkStatsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules the game cards rest on: what counts as a game, the time windows, the top three. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    private NetworkStatsService mNetStats;
    private long mNow;
    private long mMidnight;

    @Before
    public void setUp() {
        // The cards' loading tasks run at once; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers AppUsageProvider so that content queries to its authority reach it.
        Robolectric.setupContentProvider(AppUsageProvider.class, AppUsageProvider.AUTHORITY);
        mNetStats = NetworkStatsService.register();
        mNow = System.currentTimeMillis();
        // Start of the day holding mNow; today's sessions and traffic are placed relative to it.
        mMidnight = TimeUtils.getStartTimeOfDay(mNow);
    }

    /**
     * What counts as a game: an installed app of the game category, not the game launcher, used
     * more than a second; none of them leaves the recent games card empty. Sessions of the
     * statistics need a stop and more than a second; packages of one uid are one game.
     */
    @Test
    public void onlyInstalledGamesUsedMoreThanASecondCount() throws Exception {
        // Not in the game category, so 30 minutes of use do not count.
        install("com.example.notes", "Notes", false, 10401);
        usageStats("com.example.notes", 30 * MINUTE, mNow - MINUTE);
        // In the game category, yet the game launcher is left out.
        install("com.mivarex.gamelauncher", "Game launcher", true, 10402);
        usageStats("com.mivarex.gamelauncher", 30 * MINUTE, mNow - MINUTE);
        install("com.game.brief", "Brief", true, 10403);
        // Exactly 1000 ms is not more than a second, so Brief is left out.
        usageStats("com.game.brief", 1000, mNow - MINUTE);
        // Usage without an install: left out.
        usageStats("com.game.gone", 30 * MINUTE, mNow - MINUTE);
        RecentGamesView card = inflateCard(R.layout.card_recent_games);

        card.refreshGameData();
        idle();

        TextView subTitle = card.findViewById(R.id.card_sub_title);
        assertEquals(View.VISIBLE, subTitle.getVisibility());
        // With none of the four counting, the card shows the no_recent_game text and hides its
        // grid and edit view.
        assertEquals(context().getString(R.string.no_recent_game), subTitle.getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.recent_games_recyclerview).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.card_edit_view).getVisibility());

        install("com.game.one", "One", true, 10404);
        // Same uid 10404 as com.game.one, so both packages are one game.
        install("com.game.one.extra", "One extra", true, 10404);
        session("com.game.one", mMidnight + 1, mMidnight + 1 + 5 * MINUTE);
        session("com.game.one.extra", mMidnight + 2, mMidnight + 2 + 3 * MINUTE);
        // 1000 ms, not more than a second: not a session.
        session("com.game.one", mMidnight + 3, mMidnight + 3 + 1000);
        // Stop time 0, meaning no stop: not a session.
        session("com.game.one", mMidnight + 4, 0);
        // Notes is no game, so its 9 minutes are left out.
        session("com.example.notes", mMidnight + 5, mMidnight + 5 + 9 * MINUTE);
        Map<String, Object> day = GameDataManager.getInstance().getGameStatisticsList(context(), mMidnight, mNow);
        @SuppressWarnings("unchecked")
        List<GameDataInfo> games = (List<GameDataInfo>) day.get(GameDataManager.KEY_GAME_DATA_LIST);
        // One game for uid 10404: the 5 and 3 minute sessions give 2 uses and 8 minutes.
        // KEY_TOTAL_TIME holds the same total in whole minutes, 8.
        assertEquals(1, games.size());
        assertEquals(2, games.get(0).getUsedCount());
        assertEquals(8 * MINUTE, games.get(0).getUsedTotalTime());
        assertEquals(8, day.get(GameDataManager.KEY_TOTAL_TIME));
    }

    /** Recent games look one week back; the statistics look at today, from after midnight. */
    @Test
    public void recentGamesCoverAWeekAndStatisticsToday() throws Exception {
        install("com.game.week", "Week", true, 10501);
        // Six days back falls inside the week; eight days back, below, does not, so only Week
        // reaches the grid.
        usageStats("com.game.week", 10 * MINUTE, mNow - 6 * 24 * 60 * MINUTE);
        install("com.game.old", "Old", true, 10502);
        usageStats("com.game.old", 10 * MINUTE, mNow - 8 * 24 * 60 * MINUTE);
        RecentGamesView recent = inflateCard(R.layout.card_recent_games);
        recent.refreshGameData();
        idle();
        RecyclerView grid = recent.findViewById(R.id.recent_games_recyclerview);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Week", text(bindRow(grid, 0), R.id.title));

        // Starts an hour before midnight, so it is left out even though it ends after.
        session("com.game.week", mMidnight - 60 * MINUTE, mMidnight + 60 * MINUTE);
        // Starts exactly at midnight and is left out too: only sessions starting after midnight
        // count.
        session("com.game.week", mMidnight, mMidnight + 7 * MINUTE);
        // The only session counted: 2 minutes, 1 use.
        session("com.game.week", mMidnight + 1, mMidnight + 1 + 2 * MINUTE);
        // One millisecond before midnight, so these 4096 bytes are left out; only the 2048 bytes
        // after midnight count, shown as 2.0KB (2048 / 1024).
        mNetStats.addTraffic(NetworkStatsService.WIFI, 10501, mMidnight - 1, 4096, 0);
        mNetStats.addTraffic(NetworkStatsService.WIFI, 10501, mMidnight + 1, 2048, 0);
        GameStatisticsView today = inflateCard(R.layout.card_game_statistics);
        today.refreshGameStatisticsData();
        idle();
        assertEquals("2", text(today, R.id.txt_total_time));
        assertEquals("1", text(today, R.id.txt_total_count));
        assertEquals("2.0KB", text(today, R.id.txt_total_data_flow));
        // With 2 minutes played, the reminder stays hidden.
        assertEquals(View.GONE, today.findViewById(R.id.txt_reminder).getVisibility());
    }

    /** A game uninstalled after the query: a tap on its new cell launches nothing. */
    @Test
    public void aGameUninstalledAfterTheQueryLaunchesNothing() throws Exception {
        install("com.game.gone", "Gone", true, 10701);
        usageStats("com.game.gone", 10 * MINUTE, mNow - MINUTE);
        RecentGamesView card = inflateCard(R.layout.card_recent_games);
        card.refreshGameData();
        idle();
        // Removed after the card's data loaded, so the row is still there but its package is gone.
        shadowOf(context().getPackageManager()).deletePackage("com.game.gone");

        bindRow(card.findViewById(R.id.recent_games_recyclerview), 0).performClick();
        // No activity is started for the missing package.
        assertNull(shadowOf(context()).getNextStartedActivity());
    }

    /** A bar laid out away from its parent's left edge: the track ends at the bar's own width. */
    @Test
    public void progressTrackSpansTheBarsOwnWidth() {
        ProgressView bar = new ProgressView(context(), null);
        // Left 100 and right 300: a width of 200, placed 100 from the parent's left edge.
        bar.layout(100, 0, 300, 10);
        List<Float> rights = new ArrayList<>();
        // A canvas that only records the right edge of each round rect drawn on it.
        bar.draw(new Canvas() {
            @Override
            public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint) {
                rights.add(right);
            }
        });
        // One round rect, ending at 200, the bar's width in its own coordinates, not at 300, its
        // right edge in the parent.
        assertEquals("[200.0]", rights.toString());
    }

    /** Three games that make up the day have no "other" row; more games add one with the rest. */
    @Test
    public void topThreeAndOtherSplit() throws Exception {
        // playToday gives a game its minutes of play today; Alpha, Beta and Gamma add up to 80
        // minutes.
        playToday(mMidnight, "com.game.a", "Alpha", 10601, 40);
        playToday(mMidnight, "com.game.b", "Beta", 10602, 30);
        playToday(mMidnight, "com.game.c", "Gamma", 10603, 10);
        mNetStats.addTraffic(NetworkStatsService.WIFI, 10601, mMidnight + 1, 100, 0);
        GameStatisticsView card = inflateCard(R.layout.card_game_statistics);
        card.refreshGameStatisticsData();
        idle();
        // Three games fill the list, so no Other row is added.
        assertEquals("[Alpha 40min, Beta 30min, Gamma 10min]", rows(card));

        playToday(mMidnight, "com.game.d", "Delta", 10604, 15);
        // Now 100 minutes in all. The top three by time are Alpha 40, Beta 30 and Delta 15, and
        // Gamma 10 plus Epsilon 5 make up Other's 15.
        playToday(mMidnight, "com.game.e", "Epsilon", 10605, 5);
        card.refreshGameStatisticsData();
        idle();
        assertEquals("[Alpha 40min, Beta 30min, Delta 15min, Other 15min]", rows(card));
        RecyclerView list = card.findViewById(R.id.top_recycler_view);
        View other = bindRow(list, 3);
        // The Other row gets an icon too.
        assertNotNull(((ImageView) other.findViewById(R.id.icon)).getDrawable());
        float[] share = ReflectionHelpers.getField(other.findViewById(R.id.progress_bar), "mProgress");
        // Each share is a row's minutes over the day's 100: Other is 15 / 100 = 0.15, and Alpha
        // below is 40 / 100 = 0.4. mProgress is read by reflection.
        assertArrayEquals(new float[]{15 / 100f}, share, 0.0001f);
        float[] first = ReflectionHelpers.getField(bindRow(list, 0).findViewById(R.id.progress_bar), "mProgress");
        assertArrayEquals(new float[]{40 / 100f}, first, 0.0001f);
    }
}
