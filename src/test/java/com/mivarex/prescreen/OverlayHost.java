/*
 * Plays the launcher's side against the overlay service in a Robolectric test. The constructor
 * clears ViewManager's static instance and binds the service, attach hands it window params and a
 * recording callback, and scrollIn plays the swipe. Each step returns this so calls chain, as the
 * example does with attach then scrollIn. The accessors read ViewManager's private views by
 * reflection.
 */
package com.mivarex.prescreen;

import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.mivarex.launcherlibrary.ILauncherOverlay;
import com.mivarex.launcherlibrary.ILauncherOverlayCallback;
import com.mivarex.prescreen.services.LauncherOverlayService;
import com.mivarex.prescreen.services.ViewManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the launcher's part: binds the overlay service, attaches a window with a token and a
 * callback that records what it hears, and scrolls the overlay in.
 */
public class OverlayHost {

    /**
     * Each callback call, appended as text in arrival order, e.g. "overlayScrollChanged(0.5)".
     */
    public final List<String> calls = new ArrayList<>();
    public final ServiceController<LauncherOverlayService> service;
    public final ILauncherOverlay overlay;
    public WindowManager.LayoutParams params;

    public final ILauncherOverlayCallback callback = new ILauncherOverlayCallback.Stub() {
        @Override
        public void overlayAttached(boolean attached) {
            calls.add("overlayAttached(" + attached + ")");
        }

        @Override
        public void overlayScrollChanged(float progress) {
            calls.add("overlayScrollChanged(" + progress + ")");
        }

        @Override
        public void overlayUpdateStatusBar(boolean show) {
            calls.add("overlayUpdateStatusBar(" + show + ")");
        }
    };

    public OverlayHost() {
        // Nulls the static INSTANCE field so no ViewManager left over from an earlier test in the
        // same process carries over.
        setStatic(ViewManager.class, "INSTANCE", null);
        service = Robolectric.buildService(LauncherOverlayService.class).create();
        // onBind with an empty Intent yields the service's binder, and asInterface wraps it so the
        // calls below go through ILauncherOverlay.
        overlay = ILauncherOverlay.Stub.asInterface(service.get().onBind(new Intent()));
    }

    public OverlayHost attach() throws Exception {
        params = new WindowManager.LayoutParams();
        params.token = new Binder();
        overlay.windowAttached(params, callback);
        // idle(0) runs what the attach posted to the main looper without moving the clock.
        idle(0);
        return this;
    }

    /** The user's finger puts the device in touch mode; Robolectric starts without. */
    public OverlayHost touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        idle(0);
        return this;
    }

    /** The launcher's swipe: onScroll from 0 to 1, then a fling at the given velocity. */
    public OverlayHost scrollIn(int velocity) throws Exception {
        overlay.onResume();
        overlay.startScroll();
        // Eleven steps, progress 0.0, 0.1 up to 1.0, each followed by 16 ms of looper time.
        for (int i = 0; i <= 10; i++) {
            overlay.onScroll(i / 10f);
            idle(16);
        }
        overlay.endScroll(velocity);
        // A full second after the fling, so posted work due within it runs before the caller
        // looks.
        idle(1000);
        return this;
    }

    public ViewManager viewManager() {
        return ViewManager.getInstance();
    }

    public ContainerLayout container() {
        return (ContainerLayout) field(viewManager(), "mContainer");
    }

    public PrescreenView prescreen() {
        return (PrescreenView) field(viewManager(), "mPrescreenView");
    }

    public View decor() {
        return (View) field(viewManager(), "mDecorView");
    }

    public static void idle(long ms) {
        // idleFor moves the paused clock on and runs tasks due by then; the second idle runs what
        // those tasks posted for the new current time.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only at the target's own class, not its superclasses. A
            // missing field fails the test with an AssertionError.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
