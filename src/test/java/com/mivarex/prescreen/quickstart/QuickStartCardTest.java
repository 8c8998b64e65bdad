/*
 * Robolectric tests of the quick start card inside the overlay: how it is seeded, what its grid
 * shows, and what a tap on each kind of entry does. Before each test, freshStart clears the
 * singletons and the "qs" database. A test then seeds through start() when it wants the asset
 * rows, and calls showCard to attach an OverlayHost and scroll it in. Rows are read and written
 * with onDisk on the disk IO executor, and drain follows any step that posts work, so the grid and
 * the started intents are settled before the asserts. The power manager shadow makes the lock
 * screen entry observable through isInteractive.
 */
package com.mivarex.prescreen.quickstart;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivarex.prescreen.App;
import com.mivarex.prescreen.OverlayHost;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.database.quickstart.QuickStart;
import com.mivarex.prescreen.database.quickstart.QuickStartRepository;
import com.mivarex.prescreen.view.QuickStartContainerView;
import com.mivarex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mivarex.prescreen.quickstart.QuickStartTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The overlay's quick start card: seeding, what it shows, and what a tap on an entry does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QuickStartCardTest.SleepingPowerManager.class)
public class QuickStartCardTest {

    /**
     * Package names of the five rows the seed marks as shown, in the order getQuickStarts(1)
     * returns them. The first test compares the database against this list, and against its
     * sublist once the first row is hidden.
     */
    private static final List<String> SEEDED_SHOWN = Arrays.asList(
            "alipay_scan", "tencent_mm_scan", "alipay_qrcode", "tencent_mm_qrcode", "new_contacts");

    private App mApp;
    private StubServer mServer;
    private OverlayHost mHost;
    /**
     * mCard and mGrid are only assigned by showCard, so every test that reads cells must call it
     * first.
     */
    private QuickStartContainerView mCard;
    private RecyclerView mGrid;

    /** The system's power service: the hidden goToSleep turns the screen off. */
    @Implements(PowerManager.class)
    public static class SleepingPowerManager extends ShadowPowerManager {
        @Implementation
        protected void goToSleep(long time) {
            setIsInteractive(false);
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = App.getApplication();
        // freshStart runs before every test so rows and singletons from an earlier test cannot
        // leak in. It does not seed, so a test that calls neither start() nor addContactEntry sees
        // an empty table.
        freshStart();
    }

    @After
    public void tearDown() {
        // mServer is only set by showCard, so a test that never shows the card reaches tearDown
        // with null here.
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** The launcher attaches the overlay and scrolls it in; the overlay refreshes the card. */
    private void showCard() throws Exception {
        mServer = StubServer.start();
        // Attaching and scrolling in makes the overlay visible, which refreshes the card. drain
        // lets that refresh's disk reads and the UI work they post complete, and idle(100) lets
        // the grid lay out.
        mHost = new OverlayHost().attach().scrollIn(5000);
        drain();
        OverlayHost.idle(100);
        // The card is looked up in the attached window's decor, so it is the instance the overlay
        // actually laid out.
        mCard = mHost.decor().findViewById(R.id.quick_start_view);
        mGrid = mCard.findViewById(R.id.quick_start_recycler_view);
    }

    private void refreshCard() throws Exception {
        // Needed after setShow changes rows behind the card's back. Without a refresh the grid
        // keeps its old cells.
        QuickStartManager.getDefault().refresh();
        drain();
        OverlayHost.idle(100);
    }

    private View cell(int position) {
        // getChildAt indexes laid-out children, so a position matches the list order only while
        // every cell is on screen. That holds for the at most six cells used here.
        return mGrid.getChildAt(position);
    }

    private String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartSeedsFromTheAssetOnlyWhileTheTableIsEmpty() throws Exception {
        start();
        // The asset holds twelve rows in all, of which the five in SEEDED_SHOWN are shown.
        assertEquals(12, (int) onDisk(() -> QuickStartRepository.getDefault().getAllQuickStarts().size()));
        assertEquals(SEEDED_SHOWN, shownInDb());

        // Hiding one entry and starting again: rows are present, so nothing is seeded again.
        onDisk(() -> {
            // getQuickStarts(1) returns only shown rows, so index 0 is the first name of
            // SEEDED_SHOWN. Setting show to 0 takes it off the card.
            QuickStart first = QuickStartRepository.getDefault().getQuickStarts(1).get(0);
            first.show = 0;
            QuickStartRepository.getDefault().insertOrUpdate(first);
            return null;
        });
        // The second init finds rows present and skips seeding. The shown list is therefore
        // SEEDED_SHOWN minus its first name (subList(1, 5), four names), and the total stays 12,
        // so no duplicates were inserted.
        start();
        assertEquals(SEEDED_SHOWN.subList(1, 5), shownInDb());
        assertEquals(12, (int) onDisk(() -> QuickStartRepository.getDefault().getAllQuickStarts().size()));
    }

    @Test
    public void cardShowsTheShownEntriesInOrderInOneOrTwoRows() throws Exception {
        start();
        showCard();
        assertEquals(View.VISIBLE, mGrid.getVisibility());
        assertEquals(View.GONE, mCard.findViewById(R.id.quick_start_empty_container).getVisibility());
        assertEquals(5, mGrid.getChildCount());
        assertEquals("Scan", text(cell(0), R.id.title));
        assertEquals("Alipay", text(cell(0), R.id.sub_title));
        assertEquals("WeChat", text(cell(1), R.id.sub_title));
        assertEquals("Pay code", text(cell(2), R.id.title));
        assertEquals("New contact", text(cell(4), R.id.title));
        List<Integer> icons = new ArrayList<>();
        for (View cell : children(mGrid)) {
            icons.add(shadowOf(((ImageView) cell.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(Arrays.asList(R.drawable.qs_alipay_scan, R.drawable.qs_tencent_mm_scan,
                R.drawable.qs_alipay_qrcode, R.drawable.qs_tencent_mm_qrcode, R.drawable.new_contacts), icons);
        // Cells 0 and 4 share a top, so all five entries sit in one row.
        assertEquals(cell(0).getTop(), cell(4).getTop());
        int itemHeight = mApp.getResources().getDimensionPixelSize(R.dimen.quick_start_item_height);
        int titleHeight = mApp.getResources().getDimensionPixelSize(R.dimen.card_title_height);
        // The card is one item row plus the title row. A sixth entry adds a second row, giving 2 *
        // itemHeight + titleHeight below.
        assertEquals(itemHeight + titleHeight, mCard.getHeight());

        // A sixth entry wraps to a second row.
        setShow("lock_screen", 1, 5);
        refreshCard();
        assertEquals(6, mGrid.getChildCount());
        assertEquals("Lock screen", text(cell(5), R.id.title));
        assertTrue(cell(5).getTop() > cell(0).getTop());
        assertEquals(2 * itemHeight + titleHeight, mCard.getHeight());
    }

    @Test
    public void noShownEntryGivesTheEmptyState() throws Exception {
        // There is no start() here, so the table is empty and no row is shown.
        showCard();
        assertEquals(View.GONE, mGrid.getVisibility());
        assertEquals(View.VISIBLE, mCard.findViewById(R.id.quick_start_empty_container).getVisibility());
        ImageView edit = mCard.findViewById(R.id.card_edit_view);
        // In the empty state the edit button carries the add icon from the common UI library.
        assertEquals(com.journeyui.commonui.R.drawable.zs_svg_add, shadowOf(edit.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapStartsTheIntentOrAsksToDownloadAMissingApp() throws Exception {
        start();
        showCard();
        // Cell 4 is the new-contact entry. The check on FLAG_ACTIVITY_NEW_TASK matters because the
        // start is observed on the application context, and Android needs that flag for a start
        // from a non-activity context.
        cell(4).performClick();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals("vnd.android.cursor.dir/contact", started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Alipay is not installed: the download prompt names it and opens the market.
        cell(0).performClick();
        // The package behind cell 0 is not in the package manager, so nothing is started. The
        // latest dialog must name the app instead.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.download_from_martket, "Alipay"),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // drain runs whatever the positive button posted before the market intent is read. That
        // intent carries a market details link with the package id.
        drain();
        Intent market = shadowOf(mApp).getNextStartedActivity();
        assertEquals("market://details?id=com.eg.android.AlipayGphone", market.getDataString());
    }

    @Test
    public void tapOnLockScreenPutsTheDeviceToSleep() throws Exception {
        start();
        setShow("lock_screen", 1, 5);
        showCard();
        PowerManager pm = (PowerManager) mApp.getSystemService(Context.POWER_SERVICE);
        // Forcing interactive to true first means the false read afterwards can only come from the
        // click.
        shadowOf(pm).setIsInteractive(true);
        cell(5).performClick();
        assertFalse(pm.isInteractive());
    }

    @Test
    public void tapOnAContactCallsAsksWhichNumberOrRemovesIt() throws Exception {
        // The provider registered here backs ContactsContract queries. CALL_PHONE is granted so a
        // tap can start ACTION_CALL.
        registerContacts();
        shadowOf(mApp).grantPermissions(Manifest.permission.CALL_PHONE);
        // Contact 7 gets one number, contact 8 two numbers, and contact 9 none. Each contact then
        // gets a shown entry with order 9.
        addPhone(mApp, 7, "Bob", "5551234");
        addPhone(mApp, 8, "Carol", "5550001");
        addPhone(mApp, 8, "Carol", "5550002");
        addContactEntry(7);
        addContactEntry(8);
        addContactEntry(9);
        showCard();
        // No start() ran, so the three contact entries are the only shown rows.
        assertEquals(3, mGrid.getChildCount());
        assertEquals("Bob", text(cell(0), R.id.title));

        cell(0).performClick();
        // A contact with a single number is called directly, with no chooser.
        Intent call = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());

        cell(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.call_title), shadowOf(dialog).getTitle().toString());
        // Two numbers give a chooser with two rows. Picking item 1 calls the second number
        // inserted for contact 8.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("tel:5550002", shadowOf(mApp).getNextStartedActivity().getDataString());

        // Contact 9 has no number left: its entry is removed.
        cell(2).performClick();
        // The removal of contact 9's entry happens on the disk executor, so drain must finish it
        // before the shown rows are read.
        drain();
        assertEquals(Arrays.asList("contacts7", "contacts8"), shownInDb());
    }

    /** WeChat installed with a launcher activity in each given profile. */
    private void installWeChat(UserHandle... profiles) {
        // Installs the package in the package manager and registers one launcher activity per
        // given profile in the LauncherApps shadow. The number of profiles decides whether a tap
        // goes straight through or first shows the profile chooser.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(mApp.getPackageManager()).installPackage(wechat);
        LauncherApps launcherApps = (LauncherApps) mApp.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        for (UserHandle profile : profiles) {
            shadowOf(launcherApps).addActivity(profile, launcherActivity(profile));
        }
    }

    /** WeChat not running: its main screen starts, then the entry's own screen (latest first). */
    private void assertWeChatThen(String screen) {
        // getNextStartedActivity returns the latest start first, so the entry's own screen comes
        // out before the launcher screen. The final null proves there were exactly two starts.
        assertEquals(screen, shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertEquals("com.tencent.mm.ui.LauncherUI",
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void tapOnWeChatScanStartsWeChatThenItsScanner() throws Exception {
        start();
        // getUserHandleForUid(0) is user 0, the only profile here, so no chooser appears.
        installWeChat(UserHandle.getUserHandleForUid(0));
        showCard();

        cell(1).performClick();
        assertWeChatThen("com.tencent.mm.plugin.scanner.ui.BaseScanUI");
    }

    @Test
    public void tapOnWeChatWithTwoProfilesAsksWhichProfile() throws Exception {
        start();
        UserHandle clone = UserHandle.of(10);
        // Adding UserHandle.of(10) as a profile gives UserManager a second profile, and
        // installWeChat registers a launcher activity in both.
        shadowOf((UserManager) mApp.getSystemService(Context.USER_SERVICE)).addUserProfile(clone);
        installWeChat(UserHandle.getUserHandleForUid(0), clone);
        showCard();

        cell(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.dualapp_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        View first = dialog.getListView().getAdapter().getView(0, null, dialog.getListView());
        View cloned = dialog.getListView().getAdapter().getView(1, null, dialog.getListView());
        String label = text(first, R.id.bs_dual_app_choose_title);
        // The second row's label is the duplicate format string applied to the first row's label,
        // and it must also carry an icon.
        assertEquals(mApp.getString(R.string.dualapp_dialog_duplicate, label), text(cloned, R.id.bs_dual_app_choose_title));
        assertNotNull(((ImageView) cloned.findViewById(R.id.bs_dual_app_choose_icon)).getDrawable());

        // Choosing the second profile's row still starts the launcher screen and then the scanner,
        // in that order.
        shadowOf(dialog).clickOnItem(1);
        assertWeChatThen("com.tencent.mm.plugin.scanner.ui.BaseScanUI");
    }

    private LauncherActivityInfo launcherActivity(UserHandle user) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = "com.tencent.mm";
        info.name = "com.tencent.mm.ui.LauncherUI";
        info.nonLocalizedLabel = "WeChat";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        LauncherActivityInfoInternal internal = new LauncherActivityInfoInternal(info,
                new IncrementalStatesInfo(false, 1f, 0), user);
        // LauncherActivityInfo has no public constructor, so ReflectionHelpers calls the one that
        // takes a Context and a LauncherActivityInfoInternal, which wraps the activity info and
        // its user.
        return ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, mApp),
                ClassParameter.from(LauncherActivityInfoInternal.class, internal));
    }
}
