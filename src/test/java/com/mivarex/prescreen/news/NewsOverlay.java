package com.mivarex.prescreen.news;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.mivarex.prescreen.OverlayHost;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.net.ChannelListManager;
import com.mivarex.prescreen.net.okhttp.OKHttpManager;
import com.mivarex.prescreen.ui.NewsListView;
import com.mivarex.prescreen.view.NewsContainerView;
import com.mivarex.stub.NewsApi;
import com.mivarex.stub.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Does the launcher's part for the news tests: the stand-in server, the overlay service bound,
 * a window attached and the overlay scrolled in; then finds the news card in it.
 */
class NewsOverlay {
    final StubServer server;
    final NewsApi api;
    final Application app;
    final OverlayHost host;

    /**
     * Singletons are cleared before the stub server starts, so nothing from an earlier test holds
     * old state; agreed becomes the stored agree_protocol flag.
     */
    NewsOverlay(boolean agreed) throws Exception {
        reset();
        server = StubServer.start();
        api = NewsApi.last();
        app = RuntimeEnvironment.getApplication();
        // clear() drops tokens and times left by an earlier test; commit() writes synchronously,
        // so the flag is stored before the host builds the overlay.
        app.getSharedPreferences("com.mivarex.prescreen", Context.MODE_PRIVATE).edit().clear()
                .putBoolean("agree_protocol", agreed).commit();
        host = new OverlayHost();
    }

    /** Attaches the window (the overlay is built) without scrolling it in. */
    void attach() throws Exception {
        host.touchMode().attach();
    }

    /** The launcher's resume and a fling that scrolls the overlay in; runs the focus work. */
    void scrollIn() throws Exception {
        host.scrollIn(4000);
    }

    void open() throws Exception {
        attach();
        scrollIn();
    }

    void detach() throws Exception {
        host.overlay.windowDetached();
        idle(0);
    }

    View root() {
        return host.container();
    }

    NewsContainerView news() {
        return root().findViewById(R.id.news_view);
    }

    NewsListView list() {
        return root().findViewById(R.id.news_list_view);
    }

    int rows() {
        // Footer views are not counted as rows, and an overlay with no adapter yet counts as zero
        // rows.
        return list().getAdapter() == null ? 0
                : list().getAdapter().getCount() - list().getFooterViewsCount();
    }

    void stop() {
        server.stop();
        // Reset after stopping as well, so the next test never reuses a client bound to this
        // server.
        reset();
    }

    /** Runs the main looper for ms of clock time. */
    static void idle(long ms) {
        OverlayHost.idle(ms);
    }

    /** Runs the main looper until condition holds (network answers arrive on other threads). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s of wall time. Each round sleeps in real time so other threads can
        // answer, then runs 20 ms of looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle(20);
        }
        // After the condition holds, 300 ms more lets work posted by the last answer run.
        idle(300);
    }

    /** Lets the answers still in flight arrive and runs what they post to the main looper. */
    static void settle() throws InterruptedException {
        // Five rounds of 100 ms real sleep plus 100 ms looper time give about half a second of
        // each.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            idle(100);
        }
    }

    static Object field(Object target, String name) {
        return OverlayHost.field(target, name);
    }

    /** The process-wide singletons start afresh in each test. */
    private static void reset() {
        OverlayHost.setStatic(ChannelListManager.class, "sInstance", null);
        OverlayHost.setStatic(OKHttpManager.class, "instance", null);
    }
}
