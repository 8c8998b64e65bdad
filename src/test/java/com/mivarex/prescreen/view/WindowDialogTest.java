/*
 * Checks that a WindowDialog built on the Application context shows an alert dialog with the title
 * it was given, and that an ACTION_CLOSE_SYSTEM_DIALOGS broadcast dismisses it. The main looper is
 * idled after showing and after broadcasting, so that posted work and receiver delivery happen
 * before each assertion.
 */
package com.mivarex.prescreen.view;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plain Application class is used, so the app's own Application subclass is not created for
 * this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WindowDialogTest {

    @Test
    public void systemCloseDialogsDismissesTheShownDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // Built on the Application rather than an Activity, so no activity window backs the
        // dialog.
        WindowDialog dialog = new WindowDialog(app).setTitle("Update").setMessage("1.1");
        dialog.show();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        // The most recently shown AlertDialog is the one WindowDialog created, and it carries the
        // title set through setTitle.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", Shadows.shadowOf(shown).getTitle().toString());

        // The broadcast goes through the application, and idling the looper below lets any
        // registered receiver run.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
