/*
 * Robolectric tests of the overlay's search bar and settings panel. Each test calls open(agreed),
 * which stores the agree_protocol flag, attaches and scrolls in the overlay, and finds the
 * settings view, its menu and the search engine popup. Tests click views by id or list rows by
 * position, then check the values stored through Utils and shared preferences, the started
 * intents, the dialogs and toasts, and the EventBus registrations. A StubServer is started in
 * setUp and stopped in tearDown, after the OTA check listener is cleared.
 */
package com.mivarex.prescreen.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivarex.launcherlibrary.ILauncherOverlay;
import com.mivarex.prescreen.OverlayHost;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.services.ViewManager;
import com.mivarex.prescreen.upgrade.OTAManager;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.prescreen.view.BSSettingsView;
import com.mivarex.stub.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search bar and the settings panel in the running overlay: the launcher's part is done
 * through LauncherOverlayService (bind, attach a window, scroll in), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTest {

    private Application mApp;
    private StubServer mServer;
    private OverlayHost mHost;
    private ILauncherOverlay mOverlay;
    private ViewGroup mRoot;
    private View mPopup;
    private View mMenu;
    private BSSettingsView mSettings;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StubServer.start();
        mHost = new OverlayHost();
        mOverlay = mHost.overlay;
    }

    @After
    public void tearDown() {
        // The check-version listener set while the overlay ran is reset to null so it does not
        // carry over into the next test.
        OTAManager.getInstance().setCheckVersionListener(null);
        mServer.stop();
    }

    /** Attaches the overlay's window and scrolls it in, as the launcher does. */
    private void open(boolean agreed) throws Exception {
        // commit writes synchronously, so the flag is in place before attach reads it. With false
        // the new-game card stays off; with true the update check runs on open.
        mApp.getSharedPreferences("com.mivarex.prescreen", Context.MODE_PRIVATE).edit()
                .putBoolean("agree_protocol", agreed).commit();
        mHost.attach();
        mRoot = mHost.container();
        // The loop keeps the last BSSettingsView among the root's children, and its first child is
        // the menu the tests search.
        for (int i = 0; i < mRoot.getChildCount(); i++) {
            if (mRoot.getChildAt(i) instanceof BSSettingsView) {
                mSettings = (BSSettingsView) mRoot.getChildAt(i);
            }
        }
        mMenu = mSettings.getChildAt(0);
        mPopup = mRoot.findViewById(R.id.search_engine_container);
        mHost.scrollIn(4000);
    }


    @Test
    public void menuSlidesPanelInWithVersionAndEngine_maskAndBackClose() throws Exception {
        open(false);
        click(R.id.setting_menu);
        assertTrue(mSettings.isShow());
        // The panel scrolls in as frames are drawn: after its 400 ms it is fully in.
        idle(500);
        mRoot.draw(new Canvas(Bitmap.createBitmap(mRoot.getWidth(), mRoot.getHeight(),
                Bitmap.Config.ARGB_8888)));
        assertEquals(0, mSettings.getScrollX());
        ListView sub = (ListView) mMenu.findViewById(R.id.bs_prescreen_settings_sub_list_view);
        // Sub-list row 0 shows the selected search engine's name and row 1 the version line.
        assertEquals("Sogou", subInfo(sub, 0));
        assertEquals("Version 2.1.0", subInfo(sub, 1));
        // The mask is the sibling directly below the settings view in the root's child order.
        // Clicking it dismisses the panel and hides the mask.
        View mask = mRoot.getChildAt(mRoot.indexOfChild(mSettings) - 1);
        assertEquals(View.VISIBLE, mask.getVisibility());
        mask.performClick();
        assertFalse(mSettings.isShow());
        assertEquals(View.GONE, mask.getVisibility());

        click(R.id.setting_menu);
        // Back on the root closes only the panel; the overlay itself stays visible.
        mRoot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mRoot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(mSettings.isShow());
        assertTrue(ViewManager.getInstance().isVisible());
    }

    @Test
    public void switchesAreStored_andClosingThePanelShowsOrHidesTheCards() throws Exception {
        open(false);
        View recent = mRoot.findViewById(R.id.recent_games_view);
        View newGame = mRoot.findViewById(R.id.new_game_express_view);
        // Before agreement the new-game card is off, and so is its stored switch.
        assertEquals(View.GONE, newGame.getVisibility());
        assertFalse(Utils.getContentManagerNewGameExpress(mApp));
        assertEquals(View.GONE, recent.getVisibility());

        click(R.id.setting_menu);
        ListView list = (ListView) mMenu.findViewById(R.id.bs_prescreen_settings_list_view);
        // Row 1's switch starts off. Clicking row 2 turns the recent-game switch on and stores it
        // at once, and clicking row 0 stores the shortcut flag as false.
        assertFalse(((CompoundButton) list.getChildAt(1).findViewById(R.id.bs_setting_sw)).isChecked());
        clickRow(list, 2);
        assertTrue(((CompoundButton) list.getChildAt(2).findViewById(R.id.bs_setting_sw)).isChecked());
        assertTrue(Utils.getContentManagerRecentGame(mApp));
        clickRow(list, 0);
        assertFalse(mApp.getSharedPreferences("com.mivarex.prescreen", Context.MODE_PRIVATE)
                .getBoolean("bs_is_opened_shortcut", true));
        // The cards only follow the switches when the panel closes: the recent card is still gone
        // here, turns visible after dismiss, and the quick start card is then gone.
        assertEquals(View.GONE, recent.getVisibility());
        mSettings.dismiss();
        idle(0);
        assertEquals(View.VISIBLE, recent.getVisibility());
        assertEquals(View.GONE, mRoot.findViewById(R.id.quick_start_view).getVisibility());
    }

    @Test
    public void popupAndSearchScreenStoreTheEngineAndShowEachOthersChoice() throws Exception {
        open(false);
        click(R.id.search_icon);
        assertEquals(View.VISIBLE, mPopup.getVisibility());
        ListView engines = (ListView) mPopup.findViewById(R.id.search_engine_list_view);
        clickRow(engines, 2);
        // Row 2 of the popup stores engine index 2 at once. The popup hides after a delay, so
        // idle(200) comes before the visibility check.
        assertEquals(2, Utils.getSearchEngineSelected(mApp));
        idle(200);
        assertEquals(View.GONE, mPopup.getVisibility());

        click(R.id.setting_menu);
        ListView sub = (ListView) mMenu.findViewById(R.id.bs_prescreen_settings_sub_list_view);
        assertEquals("Baidu", subInfo(sub, 0));
        clickRow(sub, 0);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(BSSearchActivity.class.getName(), started.getComponent().getClassName());
        // The search screen is built from the intent the row click started, so it sees the same
        // stored engine.
        BSSearchActivity screen = Robolectric.buildActivity(BSSearchActivity.class, started).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.bs_settings_search_list_view);
        idle(0);
        // The screen marks the stored index 2. Picking row 1 stores 1, and the open panel's
        // sub-list row shows the new engine without being reopened.
        assertTrue(radio(list, 2).isChecked());
        clickRow(list, 1);
        assertEquals(1, Utils.getSearchEngineSelected(mApp));
        assertEquals("Shenma", subInfo(sub, 0));

        mSettings.dismiss();
        click(R.id.search_icon);
        // Reopened, the popup's radio buttons follow the choice made on the search screen.
        assertTrue(radio(engines, 1).isChecked());
        assertFalse(radio(engines, 2).isChecked());

        // A new window from the launcher: the replaced panel no longer hears the engine changes.
        Object replaced = OverlayHost.field(mHost.prescreen(), "mSettingsMode");
        mHost.attach();
        assertFalse(EventBus.getDefault().isRegistered(replaced));
        assertTrue(EventBus.getDefault().isRegistered(OverlayHost.field(mHost.prescreen(), "mSettingsMode")));
    }

    @Test
    public void hintStartsTheSearchAppWithTheEngineOnlyWhenOneIsThere() throws Exception {
        open(false);
        click(R.id.search_hint);
        // No activity handles the search action yet, so the hint starts nothing.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        ComponentName search = new ComponentName("com.mivarex.bssearch", "com.mivarex.bssearch.Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(search);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(search,
                new IntentFilter("com.mivarex.bssearch.main"));
        // Once an activity with a filter for the action is present, the hint starts it, carrying
        // the stored engine in the search_engine_type extra.
        Utils.saveSearchEngineSelected(mApp, 1);
        click(R.id.search_hint);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.mivarex.bssearch.main", started.getAction());
        assertEquals(1, started.getIntExtra("search_engine_type", -1));
    }

    @Test
    public void openingChecksForUpdates_newerShowsTheDialog_settingsRowOpensUpdateOrSaysLatest() throws Exception {
        open(true);
        // With agreement stored, opening checks for an update. waitFor runs the main looper until
        // a dialog titled found_new_version appears, and its message carries the version, the size
        // and the notes from the server's answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                .equals(mApp.getString(R.string.found_new_version)));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("2.2.0") && message.contains("39.2 KB")
                && message.contains("Settings can now turn each card on and off."));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(R.id.setting_menu);
        ListView sub = (ListView) mMenu.findViewById(R.id.bs_prescreen_settings_sub_list_view);
        // The version row now shows the newer version, and clicking it opens
        // BSCheckUpdateActivity.
        assertEquals("Version 2.2.0", subInfo(sub, 1));
        clickRow(sub, 1);
        Intent update = shadowOf(mApp).getNextStartedActivity();
        assertEquals(BSCheckUpdateActivity.class.getName(), update.getComponent().getClassName());

        // A config server with no newer version: the row's check says this is the latest.
        mServer.server().removeContext("/api/checkcfg/");
        mServer.server().createContext("/api/checkcfg/", exchange ->
                StubServer.sendJson(exchange, "{\"Code\":0,\"Message\":\"latest version\"}"));
        mApp.getSharedPreferences("upgrade_version", Context.MODE_PRIVATE).edit().clear().commit();
        mSettings.dismiss();
        click(R.id.setting_menu);
        clickRow(sub, 1);
        waitFor(() -> mApp.getString(R.string.is_latest_version).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void protocolAndPrivacyLinksOpenTheBrowser_featureDialogShowsOncePerVersion() throws Exception {
        open(false);
        String feature = mApp.getString(R.string.new_version_feature_title);
        // The new-feature dialog has been shown once by the first open.
        assertEquals(1, dialogsTitled(feature));
        TextView links = (TextView) mMenu.findViewById(R.id.bs_settings_protocol_policy);
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.getText().length(),
                ClickableSpan.class);
        // The protocol text carries two clickable spans. Each opens ACTION_VIEW, and the URLs
        // collected must include the agreement and the privacy paths.
        assertEquals(2, spans.length);
        String urls = "";
        for (ClickableSpan span : spans) {
            span.onClick(links);
            Intent browser = shadowOf(mApp).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            urls += browser.getDataString() + " ";
        }
        assertTrue(urls, urls.contains("/user-agreement/") && urls.contains("/user-privacy/"));

        mOverlay.closeOverlay(true, 1);
        idle(500);
        mHost.scrollIn(4000);
        // After a forced close and a new scroll-in the dialog is not shown again, so the count
        // stays at 1.
        assertEquals(1, dialogsTitled(feature));
    }

    private static int dialogsTitled(String title) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog
                    && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                count++;
            }
        }
        return count;
    }

    private static void idle(long ms) {
        OverlayHost.idle(ms);
    }

    /** Runs the main looper until the answer of the app's worker threads has arrived. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        UpgradeTest.idleUntil(done);
    }

    private void click(int id) {
        mRoot.findViewById(id).performClick();
        // Each click is followed by 300 ms of idling so animations and posted work finish before
        // the next assert.
        idle(300);
    }

    private static void clickRow(ListView list, int position) {
        // getChildAt takes the on-screen index, so the first visible position is subtracted. A row
        // scrolled out of view fails the assert with its position named.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " is laid out", row);
        // performItemClick calls the list's item listener with the position as the id.
        list.performItemClick(row, position, position);
        idle(0);
    }

    private static String subInfo(ListView sub, int position) {
        // Idling first lets the list rebind, so the text read reflects the latest stored values.
        idle(0);
        return ((TextView) sub.getChildAt(position).findViewById(R.id.bs_settings_sub_info_tv))
                .getText().toString();
    }

    private static RadioButton radio(ListView list, int position) {
        return (RadioButton) list.getChildAt(position).findViewById(R.id.bs_setting_search_engine_name_iv);
    }
}
