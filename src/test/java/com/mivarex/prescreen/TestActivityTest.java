package com.mivarex.prescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivarex.stub.AdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shark.sdk.Code;
import shark.sdk.SharkSdk;
import shark.sdk.listener.SharkListener;
import shark.sdk.scenes.NativeSceneContext;
import shark.sdk.scenes.NativeSdkScene;
import shark.sdk.scenes.NativeSdkSceneAdapter;

/**
 * The ad SDK's test screen: "gain_data" without a plugin, and the same native request behind the
 * plugin check with the ad service's stand-in set on the scene.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void gainDataWithoutPluginHearsLoadPluginError() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ShadowLog.clear();

        activity.findViewById(R.id.gain_data).performClick();

        List<String> heard = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TestActivity")) {
            heard.add(item.msg);
        }
        assertEquals(Arrays.asList("SharkSdkListener, onError," + Code.LoadPluginError.getCode()
                + " error:" + Code.LoadPluginError.getMssage()), heard);
    }

    @Test
    public void behindTheCheckLoadShowsFirstImageOnceThenNoLoaded() {
        final TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        final List<String> heard = new ArrayList<>();
        NativeSceneContext context = new NativeSceneContext("YOUR_SLOT_ID");
        context.setBrowser("com.android.browser", "com.android.browser.BrowserActivity");
        context.addLabel("游戏");
        final NativeSdkScene scene = SharkSdk.getInstance().createSence(activity, context);
        scene.setScene(AdService.create(context.toMap(), activity));
        scene.call("setCallback", scene.getCallBack());
        scene.setListener(new SharkListener() {
            @Override
            public void onLoaded() {
                heard.add("onLoaded");
                scene.show(activity);
            }

            @Override
            public void onShowed() {
                heard.add("onShowed");
            }

            @Override
            public void onError(int code, String msg) {
                heard.add("onError:" + code);
            }
        });
        scene.setAdapter(new NativeSdkSceneAdapter() {
            @Override
            public void onRender(ViewData viewData) {
                heard.add("onRender:" + viewData.getResources().get(0).getMaterialGroup().getImage(0));
            }

            @Override
            public void onStateChanged(ViewData viewData, Res res, String state) {
            }
        });

        scene.load();
        assertEquals("onLoaded", heard.get(0));
        assertTrue(heard.get(1).startsWith("onRender:file:///"));
        assertTrue(heard.get(1).endsWith("ads/star_quest.png"));
        assertEquals("onShowed", heard.get(2));
        assertEquals(3, heard.size());

        scene.show(activity);
        assertEquals("onError:" + Code.NoLoaded.getCode(), heard.get(3));
    }
}
