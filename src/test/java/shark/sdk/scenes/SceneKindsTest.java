/*
 * Checks that createScene builds banner, open-screen and interstitial scenes from their contexts,
 * that each context's toMap carries its settings, and that a load, show and close cycle reaches
 * the listener. loadShowClose first loads with no scene object set and expects LoadPluginError. It
 * then sets an AdService scene built from the same params, hands it the scene's callback and runs
 * the cycle again. None of these params count as native for AdService, so its load answers
 * onLoaded and its show answers onShowed itself.
 */
package shark.sdk.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mivarex.stub.AdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import shark.sdk.Code;
import shark.sdk.SceneContext;
import shark.sdk.SharkSdk;
import shark.sdk.listener.SharkListener;
import shark.sdk.scenes.base.BaseScene;

/**
 * Banner, open-screen and interstitial scenes: created by createScene from their contexts, and
 * behind the plugin check their calls reach the stand-in and its answers the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneKindsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<String> mEvents = new ArrayList<>();

    private final SharkListener mListener = new SharkListener() {
        @Override
        public void onLoaded() {
            mEvents.add("onLoaded");
        }

        @Override
        public void onShowed() {
            mEvents.add("onShowed");
        }

        @Override
        public void onClosed() {
            mEvents.add("onClosed");
        }

        @Override
        public void onError(int code, String msg) {
            mEvents.add("onError:" + code);
        }
    };

    /** No plugin: load reports LoadPluginError; then the stand-in goes on the scene. */
    private void loadShowClose(BaseScene scene, Map<String, Object> params) {
        scene.setListener(mListener);
        scene.load();
        // Only the error is expected, so nothing else reaches the listener before a scene object
        // is set.
        assertEquals(Arrays.asList("onError:" + Code.LoadPluginError.getCode()), mEvents);
        // Cleared so that callers see only the second cycle: onLoaded, onShowed, onClosed.
        mEvents.clear();

        scene.setScene(AdService.create(params, mApp));
        // Without this the AdService scene would drop its answers, since it calls back only once a
        // callback is set.
        scene.call("setCallback", scene.getCallBack());
        scene.load();
        scene.show(mApp);
        // The AdService scene's close clears its ads and answers onClosed.
        scene.close();
    }

    @Test
    public void bannerCarriesTypeAndCloseButton() {
        BannerSceneContext context = new BannerSceneContext("banner_place");
        context.setBannerType(BannerType.Bottom);
        context.setShowCloseButton(false);
        BannerSdkScene scene = SharkSdk.getInstance().createScene(mApp, context);

        Map<String, Object> params = context.toMap();
        assertEquals("banner_place", params.get("placeid"));
        // BannerType.Bottom travels as the number 3 under type, and any type makes the params
        // non-native for AdService.
        assertEquals(3, params.get("type"));
        assertEquals(false, params.get("setShowCloseButton"));
        loadShowClose(scene, params);
        assertEquals(Arrays.asList("onLoaded", "onShowed", "onClosed"), mEvents);
    }

    @Test
    public void openScreenCarriesCacheAndPostsJumpOnClose() {
        final boolean[] jumped = {false};
        Runnable back = new Runnable() {
            @Override
            public void run() {
            }
        };
        OpenScreenSceneContext context = new OpenScreenSceneContext("open_place").setNeedCache(true).setCacheAge(60);
        context.setRunnable(back);
        OpenScreenSdkScene scene = SharkSdk.getInstance().createScene(mApp, context);
        scene.setJumpCallback(new Runnable() {
            @Override
            public void run() {
                jumped[0] = true;
            }
        });

        Map<String, Object> params = context.toMap();
        assertEquals(1, params.get("type"));
        // The back runnable is passed on as the same instance.
        assertSame(back, params.get("backrunnable"));
        assertEquals(true, params.get("needCache"));
        // The cache age, set as the int 60, is carried as the string 60.
        assertEquals("60", params.get("cache_age"));
        loadShowClose(scene, params);
        assertEquals(Arrays.asList("onLoaded", "onShowed", "onClosed"), mEvents);
        // The jump callback goes through the main looper, so the test idles the looper before
        // checking that it ran.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(jumped[0]);
    }

    @Test
    public void interstitialIsBuiltFromItsContext() {
        // The empty braces make an anonymous subclass, so InterstitialSdkScene stays recorded as
        // the type argument of its generic superclass and can be read by reflection at run time.
        SceneContext<InterstitialSdkScene> context = new SceneContext<InterstitialSdkScene>("inter_place") {
        };
        InterstitialSdkScene scene = SharkSdk.getInstance().createScene(mApp, context);

        loadShowClose(scene, context.toMap());
        assertEquals(Arrays.asList("onLoaded", "onShowed", "onClosed"), mEvents);
    }
}
