package com.mivarex.prescreen.games;

import static com.mivarex.prescreen.games.GamesTestSupport.MINUTE;
import static com.mivarex.prescreen.games.GamesTestSupport.context;
import static com.mivarex.prescreen.games.GamesTestSupport.install;
import static com.mivarex.prescreen.games.GamesTestSupport.usageStats;
import static org.junit.Assert.assertEquals;

import android.util.JunkLog;
import android.view.View;

import com.mivarex.prescreen.OverlayHost;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.stub.AppUsageProvider;
import com.mivarex.stub.NetworkStatsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OverlayGamesTest {

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(AppUsageProvider.class, AppUsageProvider.AUTHORITY);
        NetworkStatsService.register();
        JunkLog.EVENTS.clear();
    }

    @Test
    public void probe() throws Exception {
        Utils.agreeProtocolAndPolicy(context());
        Utils.saveSettingsContentManager(context(), "bs_is_opened_recent_game", true);
        Utils.saveSettingsContentManager(context(), "bs_is_opened_game_statistics", true);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            install("com.game.g" + i, "Game " + i, true, 10100 + i);
            usageStats("com.game.g" + i, 10 * MINUTE, now - (i + 1) * MINUTE);
        }
        OverlayHost host = new OverlayHost().attach().scrollIn(5000);
        View recent = host.container().findViewById(R.id.recent_games_view);
        System.out.println("PROBE recent vis=" + recent.getVisibility() + " h=" + recent.getLayoutParams().height + " measured=" + recent.getHeight());
        recent.findViewById(R.id.card_edit_view).performClick();
        OverlayHost.idle(500);
        System.out.println("PROBE after h=" + recent.getLayoutParams().height + " " + recent.getHeight());
        System.out.println("PROBE banner vis=" + host.container().findViewById(R.id.banner_view).getVisibility()
            + " express=" + host.container().findViewById(R.id.new_game_express_view).getVisibility()
            + " stats=" + host.container().findViewById(R.id.game_statistics_view).getVisibility());
        host.overlay.closeOverlay(true, 1);
        OverlayHost.idle(1000);
        for (String[] e : JunkLog.EVENTS) System.out.println("PROBE EV " + Arrays.toString(e));
    }
}
