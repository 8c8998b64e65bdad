/*
 * Drives a native ad scene end to end under Robolectric, with an AdService scene object set on it
 * through setScene so that no plugin is needed. Each test builds the scene through loadedScene,
 * which wires the callback, listener and adapter before load. Tests then check what reached three
 * recorders: mEvents gets listener calls as strings, mStates gets adapter state changes, and
 * mRendered keeps the ViewData last handed to onRender. Some tests call the scene's callback
 * directly to feed malformed data or resource state changes, and one reads the event log through
 * ShadowLog.
 */
package shark.sdk.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivarex.stub.AdService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import shark.sdk.Code;
import shark.sdk.SharkSdk;
import shark.sdk.event.EventLogFactory;
import shark.sdk.listener.SharkSdkListener;
import shark.sdk.utils.ViewDateUtil.ResAds;

/**
 * The native scene behind the plugin check, with the ad service's stand-in set on it.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeSdkSceneTest {

    /**
     * Listener calls in arrival order, with errors written as onError:<code>; JUnit makes a new
     * test instance for each test method, so every test starts with empty lists.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Flat pairs from onStateChanged: the Res at each even index and its state at the odd index
     * after it.
     */
    private final List<Object> mStates = new ArrayList<>();
    private NativeSdkSceneAdapter.ViewData mRendered;
    private Application mApp;
    /**
     * Kept so tests can read the ids that the scene passed to the AdService scene's click and
     * exposure verbs.
     */
    private AdService.Scene mStandIn;

    private final SharkSdkListener mListener = new SharkSdkListener() {
        @Override
        public void onLoaded() {
            mEvents.add("onLoaded");
        }

        @Override
        public void onShowed() {
            mEvents.add("onShowed");
        }

        @Override
        public void onClicked() {
            mEvents.add("onClicked");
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

    /**
     * Only the two callbacks are overridden; the click and exposure calls the tests make on this
     * adapter come from NativeSdkSceneAdapter itself.
     */
    private final NativeSdkSceneAdapter mAdapter = new NativeSdkSceneAdapter() {
        @Override
        public void onRender(ViewData viewData) {
            mRendered = viewData;
        }

        @Override
        public void onStateChanged(ViewData viewData, Res res, String state) {
            mStates.add(res);
            mStates.add(state);
        }
    };

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    private NativeSdkScene loadedScene() {
        NativeSceneContext context = new NativeSceneContext("native_place");
        context.addLabel("游戏");
        NativeSdkScene scene = SharkSdk.getInstance().createScene(mApp, context);
        // The AdService scene is built from the context's own params; it answers load with
        // onNativeLoaded (template id, ads JSON, random track id) only when those params hold
        // labels and no type, and otherwise with onLoaded.
        mStandIn = (AdService.Scene) AdService.create(context.toMap(), mApp);
        scene.setScene(mStandIn);
        // The callback must reach the AdService scene before load: its callBack returns early
        // while no callback is set, so a load before this line would reach neither the listener
        // nor the adapter.
        scene.call("setCallback", scene.getCallBack());
        scene.setListener(mListener);
        scene.setAdapter(mAdapter);
        // Listener and adapter are set first, so the load's events and data reach them.
        scene.load();
        return scene;
    }

    @Test
    public void adsDecodeIntoViewDataWithMaterialsAndSizeText() {
        // The AdService scene sends no onShowed for native params, so the rendering and onShowed
        // checked here come from the scene's own show.
        loadedScene().show(mApp);

        assertEquals("tpl_native_1", mRendered.getTemplateId());
        assertEquals(2, mRendered.getResources().size());
        NativeSdkSceneAdapter.Res first = mRendered.getResources().get(0);
        assertEquals("ad_1001", first.getId());
        assertEquals(20, first.getType());
        NativeSdkSceneAdapter.MaterialGroup group = first.getMaterialGroup();
        assertTrue(group.getImage(0).startsWith("file:///"));
        assertTrue(group.getImage(0).endsWith("ads/star_quest.png"));
        assertTrue(group.getIcon(0).endsWith("ads/star_quest_icon.png"));
        // A download ad (type 20) gets its size, 1536 K, as a last text.
        assertEquals(Arrays.asList("Star Quest", "Explore new worlds", "1.5 M"), group.getTextList());
        NativeSdkSceneAdapter.Res second = mRendered.getResources().get(1);
        // Type 10 gets no size text, so its list holds only the one title text.
        assertEquals(10, second.getType());
        assertEquals(Collections.singletonList("Sky Racer"), second.getMaterialGroup().getTextList());
    }

    @Test
    public void loadedDataServesOneShowThenNoLoaded() {
        NativeSdkScene scene = loadedScene();
        scene.show(mApp);
        scene.show(mApp);

        // The first show uses the loaded data and reports onShowed after the load's onLoaded.
        assertEquals(Arrays.asList("onLoaded", "onShowed"), mEvents.subList(0, 2));
        // The second show finds the data spent and reports NoLoaded instead of showing again.
        assertEquals("onError:" + Code.NoLoaded.getCode(), mEvents.get(2));
        assertFalse(mEvents.subList(2, mEvents.size()).contains("onShowed"));
    }

    @Test
    public void downloadSizeBelowThousandStaysInK() {
        // A bare ResAds with only an id, type 20 and a size of 999 has no title or description, so
        // the size text is the list's only entry; 999 stays in K, while the 1536 of the first test
        // became 1.5 M.
        ResAds ad = new ResAds().adsInfoId("a").targetType(20).packageSize(999);
        assertEquals(Collections.singletonList("999 K"),
                new NativeSdkSceneAdapter.Res(ad).getMaterialGroup().getTextList());
    }

    @Test
    public void malformedDataGivesPrepareDataErrorAndNothingToShow() {
        NativeSdkScene scene = loadedScene();
        // Drops the load's onLoaded so the list holds only what the bad data and the show cause.
        mEvents.clear();

        // Calls the scene's callback as the AdService scene does after a load, but with ads text
        // that is not valid JSON.
        scene.getCallBack().callBack("onNativeLoaded", "tpl", "{not json", "track");
        scene.show(mApp);

        // The parse failure surfaces as PrepareDataError, and the data loaded before is not kept
        // for show, which gets NoLoaded.
        assertEquals("onError:" + Code.PrepareDataError.getCode(), mEvents.get(0));
        assertEquals("onError:" + Code.NoLoaded.getCode(), mEvents.get(1));
        assertFalse(mEvents.contains("onLoaded") || mEvents.contains("onShowed"));
    }

    @Test
    public void clickExposureAndStateReachSceneAndAdapter() {
        NativeSdkScene scene = loadedScene();
        scene.show(mApp);
        NativeSdkSceneAdapter.Res second = mRendered.getResources().get(1);

        // click reaches the AdService scene's click verb with the Res id; ad_1002 is among its
        // loaded ads, so it answers onClicked, where an unknown id would give error 1202.
        mAdapter.click(mRendered, second);
        // exposure only records the id in the AdService scene and sends no listener event, so
        // onClicked stays last.
        mAdapter.exposure(mRendered, second);
        // The state change names an ad by id; the adapter must get the very Res instance that was
        // rendered, as assertSame checks, not a new one.
        scene.getCallBack().callBack("onResStateChanged", "ad_1002", "installed");

        assertEquals(Collections.singletonList("ad_1002"), mStandIn.clicks);
        assertEquals(Collections.singletonList("ad_1002"), mStandIn.exposures);
        assertEquals("onClicked", mEvents.get(mEvents.size() - 1));
        assertSame(second, mStates.get(0));
        assertEquals("installed", mStates.get(1));
    }

    @Test
    public void stateChangeBeforeAnyDataIsIgnored() {
        // No AdService scene is set and nothing is loaded, so the scene has no rendered data to
        // look the id up in.
        NativeSdkScene scene = SharkSdk.getInstance().createScene(mApp, new NativeSceneContext("p"));
        scene.setAdapter(mAdapter);

        // The callback answers null and the adapter is not called.
        assertNull(scene.getCallBack().callBack("onResStateChanged", "ad_1001", "installed"));
        assertTrue(mStates.isEmpty());
    }

    @Test
    public void showReportsOneEventPerAd() throws Exception {
        NativeSdkScene scene = loadedScene();
        // Clears the logs from load so only show's events are counted: one per ad, which makes two
        // here.
        ShadowLog.clear();

        scene.show(mApp);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(EventLogFactory.TAG);
        assertEquals(2, logs.size());
        // Each log message is one JSON event; its fields are checked against the first ad and the
        // template id from the load.
        JSONObject event = new JSONObject(logs.get(0).msg);
        assertEquals("AdDowBeg", event.getString("logId"));
        // Robolectric's default network is a connected mobile one of subtype 2 (2G).
        assertEquals(2, event.getInt("networkType"));
        assertEquals("native_place", event.getString("appChannel"));
        assertEquals("ad_1001", event.getString("busiId"));
        assertEquals("tpl_native_1", event.getString("field1"));
        assertEquals("st_11", event.getString("field2"));
        // The second entry belongs to ad_1002, so the events follow the order of the resources.
        assertEquals("ad_1002", new JSONObject(logs.get(1).msg).getString("busiId"));
    }
}
