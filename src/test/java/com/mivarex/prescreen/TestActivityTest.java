/*
 * Clicks the test screen's gain_data button and checks what TestActivity logs, read back through
 * ShadowLog. Without a plugin, only onError is heard. The second test shadows
 * BaseScene.createScene so that the scene gets an AdService scene built from its parameters; the
 * ad image then renders and a tap counts as a click.
 */
package com.mivarex.prescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.mivarex.stub.AdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import shark.sdk.Code;
import shark.sdk.scenes.base.BaseScene;

/**
 * The ad SDK's test screen: "gain_data" without a plugin, and behind the plugin check with the ad
 * service's stand-in handed to the scene as the plugin would be.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    /** Test only: a new scene gets the ad service's stand-in in place of the plugin's scene. */
    @Implements(BaseScene.class)
    public static class HandInAdService {
        /**
         * The scene built last, kept static so the test can read its recorded clicks.
         */
        static AdService.Scene sLast;

        @RealObject
        private BaseScene mScene;

        @Implementation
        protected void createScene(Map<String, Object> sceneParameters) {
            // Built from the real scene's parameters and context, then set on it. setCallback then
            // hands it the scene's callback so its events reach the listener.
            sLast = (AdService.Scene) AdService.create(sceneParameters, mScene.mContext);
            mScene.setScene(sLast);
            mScene.call("setCallback", mScene.getCallBack());
        }
    }

    private static List<String> heard() {
        List<String> heard = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TestActivity")) {
            // Cuts the url down to its last path segment: the greedy .* reaches the last slash, so
            // " url:/a/b/star_quest.png" becomes " url:star_quest.png".
            heard.add(item.msg.replaceFirst(" url:.*/", " url:"));
        }
        return heard;
    }

    @Test
    public void gainDataWithoutPluginHearsLoadPluginError() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Clears what setup logged, so heard() holds only what the click causes.
        ShadowLog.clear();

        activity.findViewById(R.id.gain_data).performClick();

        assertEquals(Arrays.asList("SharkSdkListener, onError," + Code.LoadPluginError.getCode()
                + " error:" + Code.LoadPluginError.getMessage()), heard());
    }

    /**
     * instrumentedPackages lets Robolectric instrument shark.sdk.scenes.base so the shadow can
     * take over createScene. NATIVE graphics gives the image view a real bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = HandInAdService.class, instrumentedPackages = "shark.sdk.scenes.base")
    public void gainDataBehindTheCheckShowsTheAdImageAndATapIsAClick() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ShadowLog.clear();

        activity.findViewById(R.id.gain_data).performClick();

        ImageView image = activity.findViewById(R.id.image_view);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(Arrays.asList("SharkSdkListener, onLoaded", "NativeSdkSceneAdapter, onRender",
                "type:20 url:star_quest.png", "SharkSdkListener, onShowed"), heard());

        image.performClick();
        assertEquals(Collections.singletonList("ad_1001"), HandInAdService.sLast.clicks);
        // The click's log is the fifth entry, after the four checked above.
        assertEquals("SharkSdkListener, onClicked", heard().get(4));
    }
}
