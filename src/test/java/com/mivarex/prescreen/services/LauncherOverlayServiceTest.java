/*
 * Robolectric tests of the launcher overlay service, driven through OverlayHost as a launcher
 * would: attaching a window, scroll and drag gestures, the back key, close and pause handling,
 * keywords, detach and unbind, card scrolling, remote views and the theme. Each test builds its
 * own host. host.calls records the callbacks sent to the launcher as strings, and OverlayHost.idle
 * advances the main looper by the given milliseconds so posted work and animations run.
 */
package com.mivarex.prescreen.services;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.mivarex.launcherlibrary.IRemoteViewManager;
import com.mivarex.prescreen.App;
import com.mivarex.prescreen.ContainerLayout;
import com.mivarex.prescreen.OverlayHost;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.view.BSSettingsView;
import com.mivarex.prescreen.view.BSVerticalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherOverlayServiceTest {

    @Test
    public void attachAddsTheWindowHiddenAndUntouchable() throws Exception {
        OverlayHost host = new OverlayHost().attach();
        assertEquals(Collections.singletonList("overlayAttached(true)"), host.calls);
        assertTrue(host.decor().isAttachedToWindow());
        assertFalse(host.viewManager().isVisible());
        // The window is added hidden and with FLAG_NOT_TOUCHABLE set, so touches fall through to
        // the launcher until the overlay is scrolled in.
        assertTrue((host.params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        OverlayHost none = new OverlayHost();
        // windowAttached with null params gives no window, and the launcher is told
        // overlayAttached(false).
        none.overlay.windowAttached(null, none.callback);
        OverlayHost.idle(0);
        assertEquals(Collections.singletonList("overlayAttached(false)"), none.calls);
    }

    @Test
    public void flingShowsTheOverlayAndASlowShortScrollDoesNot() throws Exception {
        OverlayHost host = new OverlayHost().attach();
        View bound = host.container().findViewById(R.id.bound_view);
        host.overlay.startScroll();
        host.overlay.onScroll(0.5f);
        OverlayHost.idle(0);
        // A scroll ratio of 0.5 moves the bound view left by half the window width; with a width
        // of 1080, translationX is -540, within 1 px.
        assertEquals(-0.5f * host.params.width, bound.getTranslationX(), 1f);
        assertTrue(host.calls.contains("overlayScrollChanged(0.5)"));

        host.scrollIn(5000);
        assertTrue(host.viewManager().isVisible());
        // Once scrolled in, FLAG_NOT_TOUCHABLE is cleared so the overlay takes touches.
        assertEquals(0, host.params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // windowFocused's delayed work records the entry for the event log.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("junk_prescreen",
                Context.MODE_PRIVATE).getLong("prescreen_enter", 0) > 0);

        OverlayHost slow = new OverlayHost().attach();
        slow.overlay.startScroll();
        slow.overlay.onScroll(0.2f);
        // A short scroll to 0.2 ended with 0 does not open the overlay. idle(1000) lets any settle
        // animation finish before the check.
        slow.overlay.endScroll(0);
        OverlayHost.idle(1000);
        assertFalse(slow.viewManager().isVisible());
    }

    @Test
    public void draggingTheVisibleOverlayLeftClosesIt() throws Exception {
        OverlayHost host = new OverlayHost().attach().scrollIn(5000);
        ContainerLayout container = host.container();
        long down = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 200, 0));
        // After the down at x = 300, seven moves step left by 40 from 280 to 40. Each one is timed
        // (300 - x) / 4 ms after the down, so the drag has a steady leftward speed.
        for (int x = 280; x >= 20; x -= 40) {
            container.dispatchTouchEvent(MotionEvent.obtain(down, down + (300 - x) / 4, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        // Past the closed edge the reported ratio and the background's alpha stay at 0.
        int past = 300 - 2 * host.params.width;
        container.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_MOVE, past, 200, 0));
        assertEquals("overlayScrollChanged(0.0)", host.calls.get(host.calls.size() - 1));
        assertEquals(0, ((ColorDrawable) container.getBackground()).getAlpha());
        container.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, past, 200, 0));
        OverlayHost.idle(1000);
        assertFalse(host.viewManager().isVisible());
    }

    @Test
    public void backClosesTheSettingsFirstThenTheOverlay() throws Exception {
        // Touch mode is set before attach so the decor starts in touch mode, which the next line
        // confirms.
        OverlayHost host = new OverlayHost().touchMode().attach().scrollIn(5000);
        assertTrue(host.decor().isInTouchMode());
        host.container().findViewById(R.id.setting_menu).performClick();
        OverlayHost.idle(1000);
        // The settings view is private to the prescreen view, so it is read by reflection.
        BSSettingsView settings = (BSSettingsView) OverlayHost.field(host.prescreen(), "mSettingsView");
        assertTrue(settings.isShow());

        pressBack(host.decor());
        assertFalse(settings.isShow());
        assertTrue(host.viewManager().isVisible());

        pressBack(host.decor());
        assertFalse(host.viewManager().isVisible());
    }

    /** Back as the system hands it to the overlay's window. */
    private static void pressBack(View window) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        OverlayHost.idle(1000);
    }

    @Test
    public void closePauseResumeKeywordDetachAndUnbind() throws Exception {
        OverlayHost host = new OverlayHost().attach().scrollIn(5000);
        // An unforced close is refused unless the launcher paused within 50 ms.
        host.overlay.closeOverlay(false, 1);
        OverlayHost.idle(0);
        assertTrue(host.viewManager().isVisible());
        // onPause directly before the close, with no time passing in between, falls within the 50
        // ms window, so this unforced close is honoured.
        host.overlay.onPause();
        host.overlay.closeOverlay(false, 1);
        OverlayHost.idle(0);
        assertFalse(host.viewManager().isVisible());

        host.scrollIn(5000);
        // A forced close needs no pause.
        host.overlay.closeOverlay(true, 1);
        OverlayHost.idle(0);
        assertFalse(host.viewManager().isVisible());

        // While paused a keyword waits for resume.
        host.overlay.onPause();
        host.overlay.updateKeyword("com.example", "first");
        host.overlay.updateKeyword("com.example", "latest");
        OverlayHost.idle(100);
        // Neither keyword reaches the container while paused. On resume only the latest is
        // delivered, and the first is dropped.
        assertEquals(null, OverlayHost.field(host.container(), "mKeyword"));
        host.overlay.onResume();
        OverlayHost.idle(0);
        assertEquals("latest", OverlayHost.field(host.container(), "mKeyword"));

        host.overlay.windowDetached();
        OverlayHost.idle(0);
        assertEquals("overlayAttached(false)", host.calls.get(host.calls.size() - 1));
        View decor = host.decor();
        // onUnbind removes the window, so the decor captured before is no longer attached.
        host.service.get().onUnbind(new Intent());
        assertFalse(decor.isAttachedToWindow());
    }

    @Test
    public void scrollingTheCardsFadesTheSearchBarAndTheHomeButtonGoesBack() throws Exception {
        OverlayHost host = new OverlayHost().attach().scrollIn(5000);
        BSVerticalScrollView scroll = host.container().findViewById(R.id.scroll_view);
        View search = host.container().findViewById(R.id.search_container);
        scroll.scrollTo(0, 1);
        OverlayHost.idle(100);
        int newsY = host.prescreen().getNewsViewScrollY();
        // Scrolling halfway to the news view's offset fades the search bar to about half alpha,
        // within 0.05. Reaching the offset asks the launcher to update the status bar.
        scroll.scrollTo(0, newsY / 2);
        OverlayHost.idle(100);
        assertEquals(0.5f, search.getAlpha(), 0.05f);
        scroll.scrollTo(0, newsY);
        OverlayHost.idle(100);
        assertTrue(host.calls.contains("overlayUpdateStatusBar(true)"));

        View home = host.container().findViewById(R.id.home_button);
        // The home button is made visible by hand. Its click starts a smooth scroll back to 0, and
        // 60 frames of 16 ms (960 ms) give it time to finish and hide the button.
        home.setVisibility(View.VISIBLE);
        home.performClick();
        for (int frame = 0; frame < 60; frame++) {
            // The smooth scroll advances once a frame.
            OverlayHost.idle(16);
            scroll.computeScroll();
        }
        assertEquals(0, scroll.getScrollY());
        assertEquals(View.GONE, home.getVisibility());
    }

    @Test
    public void remoteViewsShowInTheOverlayAndUpdate() throws Exception {
        OverlayHost host = new OverlayHost().attach();
        IRemoteViewManager manager = IRemoteViewManager.Stub.asInterface(
                Robolectric.setupService(RemoteViewManagerService.class).onBind(new Intent()));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        RemoteViews views = new RemoteViews(pkg, R.layout.card_title_row);
        views.setTextViewText(R.id.card_title, "Weather");
        manager.addRemoteView(views);
        OverlayHost.idle(0);
        ViewGroup remote = host.container().findViewById(R.id.remote_views_container);
        assertEquals(1, remote.getChildCount());
        TextView title = remote.getChildAt(0).findViewById(R.id.card_title);
        assertEquals("Weather", title.getText().toString());

        RemoteViews update = new RemoteViews(pkg, R.layout.card_title_row);
        update.setTextViewText(R.id.card_title, "Rain");
        manager.updateView(update);
        OverlayHost.idle(0);
        // The update replaces content in place: the container keeps one child, and the same
        // TextView now shows the new text.
        assertEquals(1, remote.getChildCount());
        assertEquals("Rain", title.getText().toString());
    }

    @Test
    public void appAppliesItsLightTheme() {
        App app = (App) RuntimeEnvironment.getApplication();
        int night = app.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The app's context must report night mode and still resolve a nonzero opaque background
        // colour.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night);
        assertNotEquals(0, app.getContext().getColor(R.color.prescreen_opaque_background));
    }
}
