/*
 * Tests the in-call screen under Robolectric: each test gets a CallProgressActivity from hostCall
 * with a provider code and passcode, then works its views or calls its handlers directly. Results
 * are read from Android state that Robolectric exposes: AudioManager's mute and speaker flags, the
 * latest dialog, started activities, and the resource id a drawable came from. DTMF sent to the
 * call is found in the "CallManagerService" log. Those lines appear off the test thread, so such
 * checks go through Host.waitFor. The asserts expect "alpha" to bring the lock, the timer and the
 * party-list button, and "bravo" to bring none of them.
 */
package com.galvalor.android.olympushd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvalor.android.ohdlibrary.CallEvent;
import com.galvalor.android.ohdlibrary.CallManager;
import com.galvalor.android.ohdlibrary.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest extends AppTest {

    /**
     * Scans every line logged under the tag so far, so digits dialled earlier in the same test
     * count too. The trailing space in the pattern stops a prefix from matching: dialled("7")
     * matches "DTMF digits 7 " but not "DTMF digits 7# ".
     */
    private static boolean dialled(String digits) {
        return ShadowLog.getLogsForTag("CallManagerService").stream().anyMatch(l -> l.msg.contains("DTMF digits " + digits + " "));
    }

    /**
     * Sends a touch-down and then a touch-up at (0,0) instead of calling performClick, so a key
     * that reacts to touch events, not clicks, sees a whole tap.
     */
    private static void press(View key) {
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Asks Robolectric's drawable shadow which resource the ImageView's drawable was made from, so
     * tests can compare against R.drawable ids instead of bitmaps.
     */
    private static int shownIcon(CallProgressActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theTopBarShowsTimeQualityAndTheLock() {
        CallProgressActivity screen = hostCall("alpha", "1234");
        Host.idle();
        assertEquals(R.drawable.iconhd, shownIcon(screen, R.id.image_HDSD));
        assertEquals(R.drawable.lock, shownIcon(screen, R.id.image_lock));
        TextView timer = screen.findViewById(R.id.textView_timer);
        // The pattern accepts 00:00:02 through 00:00:09, so the wait ends only after the timer has
        // counted at least two seconds.
        Host.waitFor(() -> timer.getText().toString().matches("00:00:0[2-9]"));
        assertEquals(View.VISIBLE, timer.getVisibility());
    }

    @Test
    public void theTimerStopsWithTheScreen() throws Exception {
        CallProgressActivity screen = hostCall("alpha", "1234");
        // The screen again, as the ongoing call's notification opens it
        assertTimerStopsWithTheScreen(Robolectric.buildActivity(CallProgressActivity.class, screen.getIntent()).setup());
    }

    @Test
    public void withoutVerifyServerOrTimerTheLockIsOpenAndTheTimerHidden() {
        CallProgressActivity screen = hostCall("bravo", "4321");
        assertEquals(R.drawable.unlock, shownIcon(screen, R.id.image_lock));
        // INVISIBLE, not GONE: the hidden timer and party-list button keep their place in the
        // layout.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.textView_timer).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_partyList).getVisibility());
    }

    @Test
    public void muteSpeakerAndTheHostButtonsWork() {
        CallProgressActivity screen = hostCall("alpha", "1234");
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        screen.findViewById(R.id.btn_mute).performClick();
        assertTrue(audio.isMicrophoneMute());
        // The first click mutes the microphone and relabels the button, and the second click
        // restores both.
        assertEquals("Unmute", ((Button) screen.findViewById(R.id.btn_mute)).getText().toString());
        screen.findViewById(R.id.btn_mute).performClick();
        assertFalse(audio.isMicrophoneMute());
        screen.findViewById(R.id.btn_speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());

        View panel = screen.findViewById(R.id.LinearViewHostButtons);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // btn_arrow toggles the host panel, which starts hidden; the second click at the end hides
        // it again.
        screen.findViewById(R.id.btn_arrow).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        screen.findViewById(R.id.btn_confmute).performClick();
        screen.findViewById(R.id.btn_confmute).performClick();
        screen.findViewById(R.id.btn_rollcall).performClick();
        screen.findViewById(R.id.btn_record).performClick();
        assertEquals("Stop", ((Button) screen.findViewById(R.id.btn_record)).getText().toString());
        screen.findViewById(R.id.btn_signaloperator_host).performClick();
        // Five clicks above, five DTMF codes awaited. The test checks only that all five were
        // sent, not which button sent which code.
        Host.waitFor(() -> dialled("*5") && dialled("*6") && dialled("*7") && dialled("*8") && dialled("*0"));
        screen.findViewById(R.id.btn_arrow).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void theKeypadSendsAndShowsEachDigit() {
        CallProgressActivity screen = hostCall("bravo", "4321");
        View keypad = screen.findViewById(R.id.keypadLayout);
        screen.findViewById(R.id.btn_keypad).performClick();
        assertEquals(View.VISIBLE, keypad.getVisibility());
        press(screen.findViewById(R.id.keypad7));
        press(screen.findViewById(R.id.keypadPound));
        // The keypad text collects the pressed keys in order. Each key is sent on its own, which
        // is why "7" and "#" are awaited separately.
        assertEquals("7#", ((TextView) screen.findViewById(R.id.textView_keypad)).getText().toString());
        Host.waitFor(() -> dialled("7") && dialled("#"));
        // The handler is called directly with a null view. This works only as long as it ignores
        // its View argument.
        screen.keypadDownArrowClicked(null);
        assertEquals(View.GONE, keypad.getVisibility());
        // Closing the keypad brings back the host button panel.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.LinearViewHostButtons).getVisibility());
    }

    @Test
    public void backGoesHomeAndHangingUpClosesTheScreenAndUnmutes() {
        CallProgressActivity screen = hostCall("bravo", "4321");
        screen.onBackPressed();
        // Back starts the home screen instead of finishing, and the call stays Connected.
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(CallEvent.State.Connected, CallManager.getCallState());
        // Mutes here so that the later assert shows that the disconnect undoes it.
        screen.findViewById(R.id.btn_mute).performClick();

        // While the library reports the hang-up under way, the screen says so; its end closes both
        screen.onCallEventChanged(CallEvent.State.Disconnecting, CallEvent.Error.NoError);
        Host.idle();
        Dialog hangingUp = ShadowDialog.getLatestDialog();
        assertEquals("Hanging up", shadowOf(hangingUp).getTitle());
        screen.onCallEventChanged(CallEvent.State.Disconnected, CallEvent.Error.NoError);
        assertTrue(screen.isFinishing());
        assertFalse(hangingUp.isShowing());
        assertFalse(((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());

        // The events above were handed straight to the screen. The call itself is ended here
        // through the hang-up button, and the test waits for CallManager to report it.
        screen.findViewById(R.id.btn_hangup).performClick();
        Host.waitFor(() -> CallManager.getCallState() == CallEvent.State.Disconnected);
    }

    @Test
    public void theKeypadScreenSendsDigitsDuringACall() {
        hostCall("bravo", "4321");
        // Built without an intent: the keypad screen still sends its digits to the call that
        // hostCall started.
        KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        press(keypad.findViewById(R.id.keypad3));
        press(keypad.findViewById(R.id.keypadStar));
        Host.waitFor(() -> dialled("3") && dialled("*"));
    }
}
