/*
 * Runs the app's upgrade flow under Robolectric against a local StubServer that is started for
 * each test and stopped in tearDown. A forced version check is awaited before the update screen is
 * opened, and then that screen's fields are checked. The app starts DownloadService by intent, and
 * runService delivers each command by hand because Robolectric does not run started services
 * itself. Results from worker threads are awaited with idleUntil, which polls a condition while it
 * drains the main looper. The OTAManager singleton is shared by every test, so its listeners are
 * cleared after each one.
 */
package com.mivarex.prescreen.settings;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivarex.prescreen.OverlayHost;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.net.okhttp.OkhttpUtil;
import com.mivarex.prescreen.services.DownloadService;
import com.mivarex.prescreen.upgrade.InstallResultReceiver;
import com.mivarex.prescreen.upgrade.OTAManager;
import com.mivarex.prescreen.upgrade.Version;
import com.mivarex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update screen, the download service and the install, against the stand-in config server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private Application mApp;
    private StubServer mServer;
    /**
     * Bytes of the APK in StubServer.DATA. They are the expected download content, and their
     * length is the Version's fileSize and the stall handler's announced body length.
     */
    private byte[] mApk;
    /**
     * Built on the first runService and then reused, so later commands reach the same
     * DownloadService instance, as they would reach one running service.
     */
    private ServiceController<DownloadService> mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StubServer.start();
        mApk = Files.readAllBytes(new File(StubServer.DATA, "prescreen-2.2.0.apk").toPath());
    }

    @After
    public void tearDown() {
        // OTAManager is reached through getInstance, so a listener set by one test would otherwise
        // stay registered into the next.
        OTAManager.getInstance().setCheckVersionListener(null);
        OTAManager.getInstance().setOnDownloadListener(null);
        mServer.stop();
    }

    @Test
    public void upgradeNowDownloadsWithProgress_installs_failedInstallDeletesTheFile() throws Exception {
        checkNow();
        // setupActivity takes the activity through create, start and resume, so the screen already
        // shows the result of the check awaited above.
        BSCheckUpdateActivity screen = Robolectric.setupActivity(BSCheckUpdateActivity.class);
        assertEquals("New version: 2.2.0", text(screen, R.id.new_version));
        assertEquals("Settings can now turn each card on and off.", text(screen, R.id.upgrade_desc));

        final Button upgrade = (Button) screen.findViewById(R.id.upgrade_now);
        // The click only starts DownloadService by intent; the runService call below delivers that
        // command.
        upgrade.performClick();
        runService();
        // Robolectric's installer answers a commit with no EXTRA_STATUS, which
        // InstallResultReceiver reads as a failure: the failure path follows the install.
        idleUntil(() -> "Download again".equals(upgrade.getText().toString()));
        // The bar reached 100% before the install was tried, so the download itself completed.
        assertEquals("100%", text(screen, R.id.download_percent));
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        PackageInstaller installer = mApp.getPackageManager().getPackageInstaller();
        // One session shows that the downloaded file was committed through PackageInstaller.
        assertEquals(1, installer.getAllSessions().size());
        assertEquals("Install failed", ShadowToast.getTextOfLatestToast());
        // The failure path deleted the downloaded APK.
        assertFalse(new File(mApp.getFilesDir(), "upgrade/prescreen-2.2.0.apk").exists());

        // A failed result that arrives after the process restarted, with no download in it.
        OverlayHost.setStatic(OTAManager.class, "INSTANCE", null);
        File left = new File(mApp.getFilesDir(), "upgrade/left.apk");
        assertTrue(left.createNewFile());
        // The intent has no EXTRA_STATUS, so it reads as a failure, and it carries nothing but the
        // path of the file to delete.
        new InstallResultReceiver().onReceive(mApp, new Intent().putExtra("file_path", left.getPath()));
        assertFalse(left.exists());
    }

    @Test
    public void pauseStopsAtTheReadLength_resumeAsksForTheRestOnly() throws Exception {
        // A transfer that stalls after its first 16 KB, as a slow network would.
        final CountDownLatch stall = new CountDownLatch(1);
        // The handler announces the full APK length but writes only 16384 bytes. It then blocks on
        // the latch for up to 10 s, so the client sees a body that stops rather than one that
        // ends.
        mServer.server().createContext("/stall/", exchange -> {
            exchange.sendResponseHeaders(200, mApk.length);
            OutputStream out = exchange.getResponseBody();
            out.write(mApk, 0, 16384);
            out.flush();
            try {
                stall.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        Version stalling = version(mServer.url() + "/stall/prescreen-2.2.0.apk");
        // One-element arrays act as holders that the anonymous listener can write from its
        // callbacks.
        final List<long[]> progress = new ArrayList<>();
        final long[] paused = new long[1];
        final byte[][] done = new byte[1][];
        OTAManager.getInstance().setOnDownloadListener(new RecordingListener() {
            @Override
            public void onDownloading(long read, long total) {
                progress.add(new long[]{read, total});
            }

            @Override
            public void onDownloadPause(long read, long total) {
                paused[0] = read;
            }

            @Override
            public void onDownloadSuccess(String filePath) {
                try {
                    done[0] = Files.readAllBytes(new File(filePath).toPath());
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        });
        OTAManager.getInstance().startDownload(mApp, stalling);
        runService();
        // Waiting for a first progress report makes the pause land in the middle of the transfer.
        idleUntil(() -> !progress.isEmpty());
        OTAManager.getInstance().downloadPause(mApp, stalling);
        runService();
        idleUntil(() -> paused[0] > 0);
        File apk = new File(mApp.getFilesDir(), "upgrade/prescreen-2.2.0.apk");
        // The byte count reported on pause equals the bytes on disk, so resuming has a partial
        // file of known length to extend.
        assertEquals(apk.length(), paused[0]);
        assertTrue(paused[0] <= 16384);
        // Releases the blocked handler so that its exchange closes before the resumed download
        // starts.
        stall.countDown();

        // Cleared so that progress.get(0) is the first report after resuming.
        progress.clear();
        // The normal /download/ route with the same file name, so the target is
        // upgrade/prescreen-2.2.0.apk, which already holds the paused bytes.
        OTAManager.getInstance().startDownload(mApp, version(mServer.url() + "/download/prescreen-2.2.0.apk"));
        runService();
        idleUntil(() -> done[0] != null);
        // Counting on from the paused length makes the first report exceed it; for example, after
        // a 16384-byte pause it must be above 16384.
        assertTrue("first progress after resume counts from the paused length",
                progress.get(0)[0] > paused[0]);
        // The joined file equals the source byte for byte, so the remainder was appended at the
        // right offset.
        assertArrayEquals(mApk, done[0]);
    }

    @Test
    public void aNewerVersionIsOnlyOneAboveTheBuiltIn() {
        SharedPreferences sp = mApp.getSharedPreferences("upgrade_version", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before getLatestVersionName reads
        // it.
        sp.edit().putString("latest_version", "2.2.0").commit();
        assertEquals("2.2.0", OTAManager.getLatestVersionName(mApp));
        // Neither value counts as newer while 2.2.0 does, so the built-in version lies between
        // 2.1.0 and 2.2.0.
        for (String notNewer : Arrays.asList("2.1.0", "2.0.9")) {
            sp.edit().putString("latest_version", notNewer).commit();
            assertNull(OTAManager.getLatestVersionName(mApp));
            assertNull(OTAManager.getLatestVersion(mApp));
        }
    }

    @Test
    public void unforcedCheckRunsAtMostOnceADay_orWhenTheClockWentBack() throws Exception {
        SharedPreferences sp = mApp.getSharedPreferences("upgrade_version", Context.MODE_PRIVATE);
        long hour = 3600000L;
        // Calls left by earlier work must finish first, or the counts below would include them.
        idleUntil(() -> OkhttpUtil.getClient().dispatcher().runningCallsCount() == 0);
        // The last check was an hour ago, well inside a day.
        sp.edit().putLong("last_check_version_time", System.currentTimeMillis() - hour).commit();
        OTAManager.getInstance().checkAppVersion(mApp);
        // With no call running or queued, the unforced check returned without sending a request.
        assertEquals(0, OkhttpUtil.getClient().dispatcher().runningCallsCount()
                + OkhttpUtil.getClient().dispatcher().queuedCallsCount());

        // A stamp 25 hours old passes the one-day limit, and a stamp an hour ahead means the clock
        // went back; each case must trigger a real check.
        for (long last : new long[]{System.currentTimeMillis() - 25 * hour, System.currentTimeMillis() + hour}) {
            sp.edit().putLong("last_check_version_time", last).commit();
            OTAManager.getInstance().checkAppVersion(mApp);
            // A real check rewrites the stamp, so the wait ends once it differs from the value set
            // above.
            idleUntil(() -> sp.getLong("last_check_version_time", 0) != last);
            long checked = sp.getLong("last_check_version_time", 0);
            // The new stamp lies within an hour of now, so it was taken when the check ran.
            assertTrue(Math.abs(System.currentTimeMillis() - checked) < hour);
            // Draining here keeps the next round's check from overlapping this one.
            idleUntil(() -> OkhttpUtil.getClient().dispatcher().runningCallsCount() == 0);
        }
    }

    /** A forced check against the stand-in server, waited for. */
    private void checkNow() throws Exception {
        // Either callback ends the wait; which result came back is checked by the caller through
        // the screen.
        final boolean[] answered = new boolean[1];
        OTAManager.getInstance().setCheckVersionListener(new OTAManager.CheckVersionListener() {
            @Override
            public void onVersionNotFound() {
                answered[0] = true;
            }

            @Override
            public void onFoundNewVersion(Version version) {
                answered[0] = true;
            }
        });
        // Passing true makes the check run however recent the last one was.
        OTAManager.getInstance().checkAppVersion(mApp, true);
        idleUntil(() -> answered[0]);
    }

    /** Runs the DownloadService command the app just started, as the system would. */
    private void runService() {
        // The shadow application records each startService intent, and this takes the next one
        // recorded.
        Intent intent = shadowOf(mApp).getNextStartedService();
        if (mService == null) {
            mService = Robolectric.buildService(DownloadService.class, intent).create();
        }
        // Delivers the intent with flags 0 and startId 1, as the system would call onStartCommand.
        mService.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Names 2.2.0 and sizes the file as mApk, so a download through any URL is checked against the
     * same bytes.
     */
    private Version version(String url) {
        Version version = new Version();
        version.versionName = "2.2.0";
        version.fileUrl = url;
        version.fileSize = mApk.length;
        return version;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the main looper run until the work of the app's worker threads has arrived. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // The loop runs at most 400 rounds of 25 ms, about 10 s. Each round lets worker threads
        // run, then executes what they posted to the main looper so their callbacks reach
        // listeners.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // A final check makes a timeout fail with "timed out" instead of passing silently.
        assertTrue("timed out", done.call());
    }

    /**
     * Every OnDownloadListener method is a no-op, so a test overrides only the callbacks it
     * records.
     */
    private static class RecordingListener implements OTAManager.OnDownloadListener {
        @Override
        public void onDownloadStart(Version version) {
        }

        @Override
        public void onDownloading(long read, long total) {
        }

        @Override
        public void onDownloadPause(long read, long total) {
        }

        @Override
        public void onDownloadError() {
        }

        @Override
        public void onDownloadSuccess(String filePath) {
        }

        @Override
        public void apkInstallFail(String apkFilePath) {
        }
    }
}
