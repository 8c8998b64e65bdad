package com.mivarex.prescreen.games;

import static com.mivarex.prescreen.games.GamesTestSupport.context;
import static com.mivarex.prescreen.games.GamesTestSupport.idle;
import static com.mivarex.prescreen.games.GamesTestSupport.inflateCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.JunkLog;
import android.view.View;
import android.widget.TextView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.prescreen.view.BannerContainerView;
import com.mivarex.prescreen.view.NewGameExpressView;
import com.mivarex.prescreen.view.RoundedImageView;
import com.mivarex.stub.AdService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import shark.sdk.scenes.base.BaseScene;

/**
 * The ad cards: without a valid ad plugin they show their no-ad state; behind the plugin check the
 * ad stand-in's scene object is handed to the card's scene and its ad shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdCardsTest {

    @Before
    public void setUp() {
        Utils.agreeProtocolAndPolicy(context());
        synchronized (JunkLog.EVENTS) {
            JunkLog.EVENTS.clear();
        }
    }

    /** Job 3: the default image opens the game center; an ad shows its image and texts. */
    @Test
    public void newGameExpressShowsDefaultOrAd() throws Exception {
        NewGameExpressView card = inflateCard(R.layout.card_new_game_express);
        card.refreshAd();
        idle();
        View defaultImage = card.findViewById(R.id.img_game_express_default);
        assertEquals(View.VISIBLE, defaultImage.getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.rl_new_game_express).getVisibility());
        defaultImage.performClick();
        Intent started = shadowOf(context()).getNextStartedActivity();
        assertEquals("migamecenter://newgames?title=新游&splash=false&channel=bsprescreen",
                started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        AdService.Scene ad = standInBehindTheCheck(card);
        card.refreshAd();
        idle();
        assertEquals(View.GONE, defaultImage.getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.rl_new_game_express).getVisibility());
        assertEquals("Star Quest", ((TextView) card.findViewById(R.id.new_game_express_title)).getText().toString());
        assertEquals("Explore new worlds",
                ((TextView) card.findViewById(R.id.new_game_express_sub_title)).getText().toString());
        assertEquals("[ad_1001]", ad.exposures.toString());
        card.findViewById(R.id.rl_new_game_express).performClick();
        assertEquals("[ad_1001]", ad.clicks.toString());
        assertEquals(2, JunkLog.EVENTS.size());
        for (String[] event : JunkLog.EVENTS) {
            assertEquals("1470001", event[1]);
            assertEquals("/home/game_express", new JSONObject(event[2]).getString("icon_url"));
        }
    }

    /** Job 4: no ad keeps the banner hidden; an ad with an image shows it, and its tap clicks. */
    @Test
    public void bannerHidesWithoutAdAndShowsAnAd() {
        BannerContainerView banner = inflateCard(R.layout.card_banner);
        List<Boolean> showing = new ArrayList<>();
        banner.setOnBannerListener(showing::add);
        banner.refreshAd();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());

        AdService.Scene ad = standInBehindTheCheck(banner);
        banner.refreshAd();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("[true]", showing.toString());
        View image = banner.getChildAt(0);
        assertTrue(image instanceof RoundedImageView);
        assertEquals("[ad_1001]", ad.exposures.toString());
        image.performClick();
        assertEquals("[ad_1001]", ad.clicks.toString());
    }

    /** Hands the ad stand-in's scene object to the card's scene, as BaseScene.createScene would. */
    private static AdService.Scene standInBehindTheCheck(View card) {
        BaseScene scene = ReflectionHelpers.getField(card, "mNativeSdkScene");
        Map<String, Object> params = ReflectionHelpers.getField(scene, "parameters");
        AdService.Scene ad = (AdService.Scene) AdService.create(params, context());
        scene.setScene(ad);
        scene.call("setCallback", scene.getCallBack());
        return ad;
    }
}
