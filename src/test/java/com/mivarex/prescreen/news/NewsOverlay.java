package com.mivarex.prescreen.news;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.mivarex.launcherlibrary.ILauncherOverlay;
import com.mivarex.launcherlibrary.ILauncherOverlayCallback;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.services.LauncherOverlayService;
import com.mivarex.prescreen.services.ViewManager;
import com.mivarex.prescreen.ui.NewsListView;
import com.mivarex.prescreen.view.NewsContainerView;
import com.mivarex.stub.NewsApi;
import com.mivarex.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the launcher's part for the news tests: the stand-in server, the overlay service bound,
 * a window attached and the overlay scrolled in; then finds the news card in it.
 */
class NewsOverlay {
    final StubServer server;
    final NewsApi api;
    final Application app;
    private ILauncherOverlay mOverlay;

    NewsOverlay(boolean agreed) throws Exception {
        reset();
        server = StubServer.start();
        api = NewsApi.last();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.mivarex.prescreen", Context.MODE_PRIVATE).edit().clear()
                .putBoolean("agree_protocol", agreed).commit();
        LauncherOverlayService service = Robolectric.setupService(LauncherOverlayService.class);
        mOverlay = ILauncherOverlay.Stub.asInterface(service.onBind(new Intent()));
    }

    /** Attaches the window (the overlay is built) without scrolling it in. */
    void attach() throws Exception {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.token = new Binder();
        mOverlay.windowAttached(lp, new ILauncherOverlayCallback.Stub() {
            @Override
            public void overlayAttached(boolean attached) {
            }

            @Override
            public void overlayScrollChanged(float progress) {
            }

            @Override
            public void overlayUpdateStatusBar(boolean dark) {
            }
        });
        idle(0);
        // The user's finger puts the launcher's windows in touch mode; Robolectric starts without.
        Object viewRoot = root().getViewRootImpl();
        java.lang.reflect.Method touchMode = viewRoot.getClass()
                .getDeclaredMethod("ensureTouchModeLocally", boolean.class);
        touchMode.setAccessible(true);
        touchMode.invoke(viewRoot, true);
        idle(0);
    }

    /** The launcher's resume and a fling that scrolls the overlay in; runs the focus work. */
    void scrollIn() throws Exception {
        mOverlay.onResume();
        mOverlay.startScroll();
        for (int i = 1; i <= 10; i++) {
            mOverlay.onScroll(i / 10f);
            idle(16);
        }
        mOverlay.endScroll(4000);
        idle(1000);
    }

    void open() throws Exception {
        attach();
        scrollIn();
    }

    void detach() throws Exception {
        mOverlay.windowDetached();
        idle(0);
    }

    View root() {
        return (View) field(ViewManager.getInstance(), "mContainer");
    }

    NewsContainerView news() {
        return root().findViewById(R.id.news_view);
    }

    NewsListView list() {
        return root().findViewById(R.id.news_list_view);
    }

    int rows() {
        return list().getAdapter() == null ? 0
                : list().getAdapter().getCount() - list().getFooterViewsCount();
    }

    void stop() {
        server.stop();
        reset();
    }

    /** Runs the main looper for ms of clock time. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds (network answers arrive on other threads). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle(20);
        }
        idle(300);
    }

    static Object field(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The process-wide singletons start afresh in each test. */
    private static void reset() {
        try {
            for (String[] single : new String[][]{
                    {"com.mivarex.prescreen.services.ViewManager", "INSTANCE"},
                    {"com.mivarex.prescreen.net.ChannelListManager", "sInstance"},
                    {"com.mivarex.prescreen.net.okhttp.OKHttpManager", "instance"}}) {
                Field field = Class.forName(single[0]).getDeclaredField(single[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
