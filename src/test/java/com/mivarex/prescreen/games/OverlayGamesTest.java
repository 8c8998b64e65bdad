/*
 * Drives the overlay's game and ad cards under Robolectric. Each test attaches an OverlayHost,
 * scrolls it in and then finds a card in the host's container. It checks the card's visibility,
 * list rows, layout height, started intents and the JunkLog event list. setUp rebuilds the shared
 * state before every test: a local server, an AsyncTask executor that runs inline, the app-usage
 * provider, a network stats service, an empty event log, today's midnight, consent and two saved
 * card flags. Data reaches the cards only through GamesTestSupport helpers: installed packages,
 * usage stats, provider sessions and per-uid traffic. The ad cards get their ad object set through
 * reflection by the private helper at the end.
 */
package com.mivarex.prescreen.games;

import static com.mivarex.prescreen.games.GamesTestSupport.MINUTE;
import static com.mivarex.prescreen.games.GamesTestSupport.bindRow;
import static com.mivarex.prescreen.games.GamesTestSupport.context;
import static com.mivarex.prescreen.games.GamesTestSupport.events;
import static com.mivarex.prescreen.games.GamesTestSupport.install;
import static com.mivarex.prescreen.games.GamesTestSupport.playToday;
import static com.mivarex.prescreen.games.GamesTestSupport.rows;
import static com.mivarex.prescreen.games.GamesTestSupport.session;
import static com.mivarex.prescreen.games.GamesTestSupport.text;
import static com.mivarex.prescreen.games.GamesTestSupport.usageStats;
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

import com.mivarex.prescreen.OverlayHost;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.util.TimeUtils;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.prescreen.view.BannerContainerView;
import com.mivarex.prescreen.view.NewGameExpressView;
import com.mivarex.prescreen.view.RoundedImageView;
import com.mivarex.stub.AdService;
import com.mivarex.stub.AppUsageProvider;
import com.mivarex.stub.NetworkStatsService;
import com.mivarex.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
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

import shark.sdk.scenes.base.BaseScene;

/**
 * The game cards, the ad cards and the event log in the running overlay: the launcher binds the
 * service, attaches a window and scrolls the overlay in (OverlayHost).
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayGamesTest {

    /**
     * Registered anew in setUp. The statistics test feeds traffic into it keyed by uid, so those
     * uids must match the ones given to install or playToday.
     */
    private NetworkStatsService mNetStats;
    /**
     * Started in setUp and stopped in tearDown, so no server outlives its test.
     */
    private StubServer mServer;
    /**
     * Sessions are placed a few milliseconds after this value so that they fall inside today.
     */
    private long mMidnight;

    /**
     * Runs before every test, so each test starts with the same settings and an empty event log.
     */
    @Before
    public void setUp() throws Exception {
        // The agreed overlay fetches the news: the stand-in server answers.
        mServer = StubServer.start();
        // The cards' loading tasks run at once; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registering the provider under its authority is what lets session() insert rows through
        // the content resolver.
        Robolectric.setupContentProvider(AppUsageProvider.class, AppUsageProvider.AUTHORITY);
        mNetStats = NetworkStatsService.register();
        // JunkLog.EVENTS is static and survives between tests. Clearing it under the same lock
        // events() uses means each test sees only its own events, for example the single event
        // expected when leaving the overlay.
        synchronized (JunkLog.EVENTS) {
            JunkLog.EVENTS.clear();
        }
        // Taken once per test from the current clock. A test running just before midnight could
        // still see the day change between this line and the card's own query.
        mMidnight = TimeUtils.getStartTimeOfDay(System.currentTimeMillis());
        // Consent is stored before any overlay attaches. The last test expects
        // privacy_agreement_stats to be true.
        Utils.agreeProtocolAndPolicy(context());
        // Both flags are saved as true before any card is built. The last test expects
        // recent_games_stats and daily_statistics_stats to be true.
        Utils.saveSettingsContentManager(context(), "bs_is_opened_recent_game", true);
        Utils.saveSettingsContentManager(context(), "bs_is_opened_game_statistics", true);
    }

    @After
    public void tearDown() {
        // Stops the server that setUp started.
        mServer.stop();
    }

    /** Job 1: the week's installed games, newest first, at most 8; the arrow resizes the card. */
    @Test
    public void recentGamesCardListsGamesExpandsAndLaunches() throws Exception {
        // All usage times below are measured back from this instant.
        long now = System.currentTimeMillis();
        // Nine games are installed but the card holds at most 8. Game i was last used i+1 minutes
        // ago, so g0 is the newest and g8, used 9 minutes ago, is the one left out.
        for (int i = 0; i < 9; i++) {
            install("com.game.g" + i, "Game " + i, true, 10100 + i);
            usageStats("com.game.g" + i, 10 * MINUTE, now - (i + 1) * MINUTE);
        }
        // Notes is not a game (CATEGORY_UNDEFINED), yet it was used most recently and for the
        // longest time. Its absence shows the card filters by category and not by recency.
        install("com.example.notes", "Notes", false, 10200);
        usageStats("com.example.notes", 30 * MINUTE, now);

        // The usage data must exist before the overlay scrolls in, because the card loads it at
        // that point.
        OverlayHost host = new OverlayHost().attach().scrollIn(5000);

        View card = host.container().findViewById(R.id.recent_games_view);
        RecyclerView grid = card.findViewById(R.id.recent_games_recyclerview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(8, grid.getAdapter().getItemCount());
        // bindRow builds and binds a fresh holder, so rows are read without a layout pass.
        View first = bindRow(grid, 0);
        assertEquals("Game 0", text(first, R.id.title));
        assertNotNull(((ImageView) first.findViewById(R.id.icon)).getDrawable());
        assertEquals("Game 7", text(bindRow(grid, 7), R.id.title));
        // The collapsed card is one title plus one row high. Each arrow click toggles the height
        // between title + row and title + 2 × row.
        int title = context().getResources().getDimensionPixelSize(R.dimen.card_title_height);
        int row = context().getResources().getDimensionPixelSize(R.dimen.recent_game_item_height);
        assertEquals(title + row, card.getLayoutParams().height);
        View arrow = card.findViewById(R.id.card_edit_view);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        // The height is checked straight after the click, without idling, so the new layout params
        // are set at once.
        arrow.performClick();
        assertEquals(title + 2 * row, card.getLayoutParams().height);
        // The main looper runs for 500 ms before the second click, which then collapses the card
        // again.
        OverlayHost.idle(500);
        arrow.performClick();
        assertEquals(title + row, card.getLayoutParams().height);

        // The tap starts g0's launcher activity. Starting an activity from a non-activity context
        // needs FLAG_ACTIVITY_NEW_TASK, which the next assertion checks.
        first.performClick();
        Intent started = shadowOf(context()).getNextStartedActivity();
        assertEquals("com.game.g0", started.getComponent().getPackageName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // events() keeps, for each event, the value of the first key present. The expand click
        // logs 1470001 with icon_url "/home/recent_games_expand" and the launch logs 1470009 with
        // package "com.game.g0".
        assertEquals("[1470001 /home/recent_games_expand, 1470009 com.game.g0]", events("icon_url", "package"));
    }

    /** Job 2: no rows is the empty state; then today's totals, top three, "other", reminder. */
    @Test
    public void gameStatisticsCardShowsTodaysTotalsTopGamesAndReminder() throws Exception {
        // No sessions exist yet, so the card shows its empty-state subtitle and hides both the
        // content and the arrow.
        OverlayHost host = new OverlayHost().attach().scrollIn(5000);
        View card = host.container().findViewById(R.id.game_statistics_view);
        TextView subTitle = card.findViewById(R.id.card_sub_title);
        assertEquals(View.VISIBLE, subTitle.getVisibility());
        assertEquals(context().getString(R.string.game_statistics_no_game_statistics), subTitle.getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.content_view).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.card_edit_view).getVisibility());

        // Alpha plays two 100-minute sessions (200 min), Beta 50, Gamma 30 and Delta 20. The i-th
        // session starts at midnight + 1 + i ms.
        playToday(mMidnight, "com.game.a", "Alpha", 10301, 100, 100);
        playToday(mMidnight, "com.game.b", "Beta", 10302, 50);
        playToday(mMidnight, "com.game.c", "Gamma", 10303, 30);
        playToday(mMidnight, "com.game.d", "Delta", 10304, 20);
        // Video is not a game. Its 100-minute session and its traffic must not count toward the
        // totals.
        install("com.example.video", "Video", false, 10305);
        session("com.example.video", mMidnight + 9, mMidnight + 9 + 100 * MINUTE);
        // Traffic is keyed by uid: Alpha 1 MB, Beta 256 KB + 256 KB, Video 1 MB. The games add up
        // to 1 MB + 0.5 MB, which gives the "1.5MB" asserted below.
        mNetStats.addTraffic(NetworkStatsService.WIFI, 10301, mMidnight + 1, 1024 * 1024, 0);
        mNetStats.addTraffic(NetworkStatsService.WIFI, 10302, mMidnight + 1, 256 * 1024, 256 * 1024);
        mNetStats.addTraffic(NetworkStatsService.WIFI, 10305, mMidnight + 1, 1024 * 1024, 0);
        // The card was built empty, so onResume reloads it and idle delivers the result.
        host.overlay.onResume();
        OverlayHost.idle(500);

        assertEquals(View.VISIBLE, card.findViewById(R.id.content_view).getVisibility());
        assertEquals(View.GONE, subTitle.getVisibility());
        // Total minutes are 200 + 50 + 30 + 20 = 300. The count of 5 is Alpha's two sessions plus
        // one session each for Beta, Gamma and Delta.
        assertEquals("300", text(card, R.id.txt_total_time));
        assertEquals("5", text(card, R.id.txt_total_count));
        assertEquals("1.5MB", text(card, R.id.txt_total_data_flow));
        assertEquals(View.VISIBLE, card.findViewById(R.id.txt_reminder).getVisibility());
        // Saved so the expansion can be checked as a growth in height.
        int collapsed = card.getLayoutParams().height;
        card.findViewById(R.id.card_edit_view).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.li_top_game_statistics).getVisibility());
        assertTrue(card.getLayoutParams().height > collapsed);
        // Only the top three games get their own rows. Delta, the fourth, is shown as "Other
        // 20min".
        assertEquals("[Alpha 200min, Beta 50min, Gamma 30min, Other 20min]", rows(card));
        // Only the expand click logs an event here; reading the statistics logs nothing.
        assertEquals("[1470001 /home/daily_statistics_expand]", events("icon_url", "package"));
    }

    /** Job 3: the default image opens the game center; an ad shows its image and texts. */
    @Test
    public void newGameExpressShowsDefaultOrAd() throws Exception {
        OverlayHost host = new OverlayHost().attach().scrollIn(5000);
        NewGameExpressView card = host.container().findViewById(R.id.new_game_express_view);
        assertEquals(View.VISIBLE, card.getVisibility());
        // With no ad the default image is shown and the ad layout stays hidden.
        View defaultImage = card.findViewById(R.id.img_game_express_default);
        assertEquals(View.VISIBLE, defaultImage.getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.rl_new_game_express).getVisibility());
        // The default image starts an activity for the game-center URI; as with the launch above,
        // it needs FLAG_ACTIVITY_NEW_TASK.
        defaultImage.performClick();
        Intent started = shadowOf(context()).getNextStartedActivity();
        assertEquals("migamecenter://newgames?title=新游&splash=false&channel=bsprescreen",
                started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Must run before refreshAd, so that the refresh loads its ad from this object.
        AdService.Scene ad = standInBehindTheCheck(card);
        card.refreshAd();
        // idle(0) runs the posts already queued on the main looper without moving the clock.
        OverlayHost.idle(0);
        assertEquals(View.GONE, defaultImage.getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.rl_new_game_express).getVisibility());
        assertEquals("Star Quest", text(card, R.id.new_game_express_title));
        assertEquals("Explore new worlds", text(card, R.id.new_game_express_sub_title));
        // Showing the ad records one exposure for ad_1001, and the tap below records exactly one
        // click.
        assertEquals("[ad_1001]", ad.exposures.toString());
        card.findViewById(R.id.rl_new_game_express).performClick();
        assertEquals("[ad_1001]", ad.clicks.toString());
        // Both logged events carry the same icon_url path, "/home/game_express".
        assertEquals("[1470001 /home/game_express, 1470001 /home/game_express]", events("icon_url"));
    }

    /** An ad error other than "no ad" (the plugin can't load) still ends a pull-down refresh. */
    @Test
    public void newGameExpressErrorResetsThePullDownHeader() throws Exception {
        OverlayHost host = new OverlayHost().attach().scrollIn(5000);
        NewGameExpressView card = host.container().findViewById(R.id.new_game_express_view);
        List<String> resets = new ArrayList<>();
        // The lambda records each call, so the test can check the reset happened exactly once.
        card.setIPullDownRefreshResetHeaderCallBackListener(() -> resets.add("reset"));
        // No ad object was handed to this card, so the refresh ends in an error. The card must
        // still call the reset listener once and keep its default image.
        card.refreshAd();
        OverlayHost.idle(0);
        assertEquals("[reset]", resets.toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.img_game_express_default).getVisibility());
    }

    /** Job 4: no ad keeps the banner hidden; an ad with an image shows it, and its tap clicks. */
    @Test
    public void bannerHidesWithoutAdAndShowsAnAd() throws Exception {
        // Before any ad arrives the banner is gone and has no child views.
        OverlayHost host = new OverlayHost().attach().scrollIn(5000);
        BannerContainerView banner = host.container().findViewById(R.id.banner_view);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());

        // The same wiring as the game-express test; the banner also needs its ad object before
        // refreshAd.
        AdService.Scene ad = standInBehindTheCheck(banner);
        banner.refreshAd();
        OverlayHost.idle(0);
        // The ad's image is added as the banner's first child, a RoundedImageView.
        assertEquals(View.VISIBLE, banner.getVisibility());
        View image = banner.getChildAt(0);
        assertTrue(image instanceof RoundedImageView);
        assertEquals("[ad_1001]", ad.exposures.toString());
        image.performClick();
        assertEquals("[ad_1001]", ad.clicks.toString());
    }

    /** Job 5: entering and leaving the overlay log the state and the time spent, once. */
    @Test
    public void enterAndExitReachTheEventLog() throws Exception {
        OverlayHost host = new OverlayHost().attach().scrollIn(5000);
        // Lets at least 20 ms of wall time pass, which is the lower bound asserted for duration
        // below.
        Thread.sleep(20);
        host.overlay.closeOverlay(true, 1);
        // Gives the exit path up to one second of main-looper time to write its event.
        OverlayHost.idle(1000);

        // Entering and leaving together produce exactly one record.
        assertEquals(1, JunkLog.EVENTS.size());
        // Each event is a String array: [0] a tag, [1] the event id, [2] a JSON payload, [3] a
        // boolean as text.
        String[] event = JunkLog.EVENTS.get(0);
        assertEquals("com_android_rom", event[0]);
        assertEquals("1470000", event[1]);
        assertEquals("false", event[3]);
        JSONObject json = new JSONObject(event[2]);
        assertTrue(json.getLong("duration") >= 20);
        assertEquals(host.prescreen().getChannel(), json.getString("channel"));
        assertEquals(Utils.getSearchTypeName(context()), json.getString("search_engine"));
        // The list length may be zero, so only a negative value would fail.
        assertTrue(json.getInt("shortcuts_list_length") >= 0);
        assertTrue(json.getBoolean("shortcuts_state"));
        assertTrue(json.getBoolean("game_news_state"));
        assertTrue(json.getBoolean("game_express_stats"));
        assertTrue(json.getBoolean("recent_games_stats"));
        assertTrue(json.getBoolean("daily_statistics_stats"));
        assertTrue(json.getBoolean("privacy_agreement_stats"));
        assertEquals("2.1.0", json.getString("app_version"));
        assertEquals("2.1.0", json.getString("app_version_name"));
        assertEquals(2020010000, json.getInt("app_version_code"));
    }

    /** Hands the ad stand-in's scene object to the card's scene, as BaseScene.createScene would. */
    private static AdService.Scene standInBehindTheCheck(View card) {
        // Both private field names are read by reflection. Renaming either field in the card or
        // scene class breaks this at run time, not at compile time. Both NewGameExpressView and
        // BannerContainerView are used here.
        BaseScene scene = ReflectionHelpers.getField(card, "mNativeSdkScene");
        // Passing the scene's own parameters means the ad object sees the same settings the card
        // configured.
        Map<String, Object> params = ReflectionHelpers.getField(scene, "parameters");
        AdService.Scene ad = (AdService.Scene) AdService.create(params, context());
        scene.setScene(ad);
        // The callback is set again through call("setCallback") so the newly set ad object reports
        // to the card's existing callback.
        scene.call("setCallback", scene.getCallBack());
        return ad;
    }
}
