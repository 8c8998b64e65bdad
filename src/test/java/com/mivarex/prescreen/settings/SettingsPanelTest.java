package com.mivarex.prescreen.settings;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.model.BSPreScreenSettingsMode;
import com.mivarex.prescreen.upgrade.OTAManager;
import com.mivarex.prescreen.upgrade.Version;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.prescreen.view.BSSettingsView;
import com.mivarex.prescreen.view.SearchContainerView;
import com.mivarex.stub.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search bar and the settings panel, joined as PrescreenView.initView / initSettingsView join
 * them in the overlay (the overlay's service context is the application here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsPanelTest {

    private Application mApp;
    private FrameLayout mRoot;
    private SearchContainerView mSearch;
    private View mPopup;
    private View mMenu;
    private BSPreScreenSettingsMode mMode;
    private BSSettingsView mSettings;
    private StubServer mServer;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(mApp);
        mRoot = new FrameLayout(mApp);
        mSearch = (SearchContainerView) inflater.inflate(R.layout.search_bar, mRoot, false);
        mRoot.addView(mSearch);
        mPopup = inflater.inflate(R.layout.search_engine_popup, mRoot, false);
        mRoot.addView(mPopup);
        mSearch.setSearchEngineContainer(mPopup);
        mMenu = inflater.inflate(R.layout.bs_settings, null);
        mMode = new BSPreScreenSettingsMode(mApp, mMenu);
        mSettings = BSSettingsView.create(mApp);
        mSearch.setOnMenuClickListener(new SearchContainerView.OnMenuClickListener() {
            @Override
            public void onMenuClick() {
                if (!mSettings.isShow()) {
                    mMode.checkAndUpdateVersionString(mApp);
                    mMode.updateSearchEngine();
                    mSettings.show();
                }
            }

            @Override
            public void onRefreshClick() {
            }
        });
        mSettings.setMenuView(mApp, mMenu, mRoot);
        mSettings.setMenuWidth(840);
        Robolectric.setupActivity(Activity.class).setContentView(mRoot);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(mMode);
        OTAManager.getInstance().setCheckVersionListener(null);
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void menuSlidesPanelInWithVersionAndEngine_maskCloses() {
        click(R.id.setting_menu);
        assertTrue(mSettings.isShow());
        ListView sub = (ListView) mMenu.findViewById(R.id.bs_prescreen_settings_sub_list_view);
        assertEquals("Sogou", subInfo(sub, 0));
        assertEquals("Version 2.1.0", subInfo(sub, 1));
        View mask = mRoot.getChildAt(mRoot.indexOfChild(mSettings) - 1);
        assertEquals(View.VISIBLE, mask.getVisibility());

        mask.performClick();
        assertFalse(mSettings.isShow());
        assertEquals(View.GONE, mask.getVisibility());
    }

    @Test
    public void switchRowFlipsAndStoresTheCardSetting() {
        click(R.id.setting_menu);
        ListView list = (ListView) mMenu.findViewById(R.id.bs_prescreen_settings_list_view);
        assertFalse(Utils.getContentManagerRecentGame(mApp));
        clickRow(list, 2);
        assertTrue(Utils.getContentManagerRecentGame(mApp));
        assertTrue(((CompoundButton) list.getChildAt(2).findViewById(R.id.bs_setting_sw)).isChecked());

        clickRow(list, 1);
        assertFalse(Utils.getContentManagerNewGameExpress(mApp));
        assertFalse(mApp.getSharedPreferences("com.mivarex.prescreen", Context.MODE_PRIVATE)
                .getBoolean("bs_is_opened_New Game Express", true));
    }

    @Test
    public void popupAndSearchScreenStoreTheEngineAndShowEachOthersChoice() {
        click(R.id.search_icon);
        assertEquals(View.VISIBLE, mPopup.getVisibility());
        ListView engines = (ListView) mPopup.findViewById(R.id.search_engine_list_view);
        ShadowLooper.idleMainLooper();
        clickRow(engines, 2);
        assertEquals(2, Utils.getSearchEngineSelected(mApp));

        BSSearchActivity screen = Robolectric.setupActivity(BSSearchActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.bs_settings_search_list_view);
        ShadowLooper.idleMainLooper();
        assertTrue(radio(list, 2).isChecked());
        click(R.id.setting_menu);
        clickRow(list, 1);
        assertEquals(1, Utils.getSearchEngineSelected(mApp));
        ListView sub = (ListView) mMenu.findViewById(R.id.bs_prescreen_settings_sub_list_view);
        assertEquals("Shenma", subInfo(sub, 0));

        ShadowLooper.idleMainLooper();
        click(R.id.search_icon);
        ShadowLooper.idleMainLooper();
        assertTrue(radio(engines, 1).isChecked());
        assertFalse(radio(engines, 2).isChecked());
    }

    @Test
    public void hintStartsTheSearchAppWithTheEngineOnlyWhenOneIsThere() {
        click(R.id.search_hint);
        assertNull(shadowOf(mApp).getNextStartedActivity());

        ComponentName search = new ComponentName("com.mivarex.bssearch", "com.mivarex.bssearch.Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(search);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(search,
                new IntentFilter("com.mivarex.bssearch.main"));
        Utils.saveSearchEngineSelected(mApp, 1);
        click(R.id.search_hint);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.mivarex.bssearch.main", started.getAction());
        assertEquals(1, started.getIntExtra("search_engine_type", -1));
    }

    @Test
    public void updateRowChecksTheServer_newerVersionOpensTheUpdateScreen_noneShowsLatest() throws Exception {
        mServer = StubServer.start();
        final List<Object> heard = new ArrayList<>();
        // The listener PrescreenView.windowFocused sets: found shows the dialog, not found toasts.
        OTAManager.getInstance().setCheckVersionListener(new OTAManager.CheckVersionListener() {
            @Override
            public void onVersionNotFound() {
                heard.add("none");
                Utils.showToast(mApp, R.string.is_latest_version, 0);
            }

            @Override
            public void onFoundNewVersion(Version version) {
                heard.add(version);
            }
        });
        click(R.id.setting_menu);
        ListView sub = (ListView) mMenu.findViewById(R.id.bs_prescreen_settings_sub_list_view);
        clickRow(sub, 1);
        UpgradeTest.idleUntil(() -> !heard.isEmpty());
        Version found = (Version) heard.get(0);
        assertEquals("2.2.0", found.versionName);
        assertTrue(found.fileSize > 0);

        mSettings.dismiss();
        click(R.id.setting_menu);
        assertEquals("Version 2.2.0", subInfo(sub, 1));
        clickRow(sub, 1);
        Intent update = shadowOf(mApp).getNextStartedActivity();
        assertEquals(BSCheckUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertTrue((update.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The same version again is no news: a forced check says it is the latest.
        OTAManager.getInstance().checkAppVersion(mApp, true);
        UpgradeTest.idleUntil(() -> heard.size() == 2);
        assertEquals("none", heard.get(1));
        assertEquals(mApp.getString(R.string.is_latest_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void protocolAndPrivacyLinksOpenTheBrowser() {
        TextView links = (TextView) mMenu.findViewById(R.id.bs_settings_protocol_policy);
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.getText().length(),
                ClickableSpan.class);
        assertEquals(2, spans.length);
        String urls = "";
        for (ClickableSpan span : spans) {
            span.onClick(links);
            Intent browser = shadowOf(mApp).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            urls += browser.getDataString() + " ";
        }
        assertTrue(urls, urls.contains("/user-agreement/") && urls.contains("/user-privacy/"));
    }

    private void click(int id) {
        mRoot.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void clickRow(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " is laid out", row);
        list.performItemClick(row, position, position);
        ShadowLooper.idleMainLooper();
    }

    private static String subInfo(ListView sub, int position) {
        ShadowLooper.idleMainLooper();
        return ((TextView) sub.getChildAt(position).findViewById(R.id.bs_settings_sub_info_tv))
                .getText().toString();
    }

    private static RadioButton radio(ListView list, int position) {
        return (RadioButton) list.getChildAt(position).findViewById(R.id.bs_setting_search_engine_name_iv);
    }
}
