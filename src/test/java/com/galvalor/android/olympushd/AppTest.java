/*
 * Gives each screen test a fresh call service before it runs and stops the service afterwards,
 * both through Host. It also supplies helpers for the steps a user takes: granting call
 * permissions, opening the main screen, starting a host call, answering the passcode dialog and
 * checking a call screen's timer. hostCall chains these steps: it saves a provider, grants the
 * permissions, taps Host, waits for the call to connect and for the call screen to be started,
 * then builds that screen.
 */
package com.galvalor.android.olympushd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galvalor.android.ohdlibrary.CallEvent;
import com.galvalor.android.ohdlibrary.CallManager;
import com.galvalor.android.ohdlibrary.Host;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the screen tests share: the call service joined as the host joins it, and the user's ways
 * into a call.
 */
public abstract class AppTest {

    @Before
    public void startHost() {
        Host.start();
    }

    @After
    public void stopHost() {
        Host.stop();
    }

    static void grantCallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
    }

    static MainActivity mainScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps Host on the main screen of a saved provider and returns the call screen it opens. */
    static CallProgressActivity hostCall(String code, String passcode) {
        Host.saveProvider(code, passcode);
        grantCallPermissions();
        MainActivity main = mainScreen();
        main.findViewById(R.id.hostCall).performClick();
        // Both waits are needed because the call connecting and the main screen starting its next
        // activity are separate events, and Host.next fails if no activity has been started yet.
        Host.waitFor(() -> CallManager.getCallState() == CallEvent.State.Connected);
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return Host.next(main);
    }

    /** Closes a screen whose timer ticks and checks that the timer ticks no more. */
    static void assertTimerStopsWithTheScreen(ActivityController<?> screen) throws InterruptedException {
        TextView timer = screen.get().findViewById(R.id.textView_timer);
        // Waits for a time such as 0:00:05 (hours, then two-digit minutes and seconds), so the
        // timer is known to be ticking before the screen is destroyed.
        Host.waitFor(() -> timer.getText().toString().matches("\\d+:\\d\\d:\\d\\d"));
        screen.destroy();
        // The first read comes after a short pause and a looper run, so a tick already queued at
        // destroy is counted. 1.5 seconds later the seconds field would have moved if the timer
        // still ran.
        Thread.sleep(100);
        Host.idle();
        String shown = timer.getText().toString();
        Thread.sleep(1500);
        Host.idle();
        assertEquals(shown, timer.getText().toString());
    }

    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if the latest dialog was already dismissed.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Types into the passcode dialog's field and taps Done. */
    static void answer(AlertDialog dialog, String text) {
        // The first EditText found in the dialog's view tree is taken as the passcode field.
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        assertNotNull(input);
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * Searches depth-first in child order. It returns the view itself if it matches, otherwise the
     * first match among the children, otherwise null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String passcodeField(AlertDialog dialog) {
        // Takes the same first EditText as answer does, and throws NullPointerException when the
        // dialog has none.
        return find(dialog.getWindow().getDecorView(), EditText.class).getText().toString();
    }

    static void assertMode(CallProgressActivity screen, String mode) {
        // The mode comes from the "mode" extra of the intent that started the call screen.
        assertEquals(mode, screen.getIntent().getStringExtra("mode"));
    }
}
