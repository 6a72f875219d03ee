/*
 * Tests the main screen: its drawer, and its host and guest call buttons, with providers saved
 * through Host.saveProvider and passcodes kept in the ProviderUserData preferences. Each test
 * checks what the button leads to: the next activity (through Host.next), a passcode or progress
 * dialog, a toast, or the connect data that CallManager holds. The asserts pair role 1 with
 * HostMode and role 0 with GuestMode.
 */
package com.galvalor.android.olympushd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.galvalor.android.ohdlibrary.CallEvent;
import com.galvalor.android.ohdlibrary.CallManager;
import com.galvalor.android.ohdlibrary.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * The preferences file where the asserts find hostPasscode and guestPasscode; reading it
     * directly shows what the app saved.
     */
    private static SharedPreferences providerUserData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ProviderUserData", 0);
    }

    @Test
    public void aFreshInstallOpensTheProviderScreenWithCrashReportingSetUp() {
        MainActivity main = mainScreen();
        assertTrue(Host.next(main) instanceof ProviderUser);
        // Fabric.with, as built here, logs each kit's class name, so this line proves that
        // Crashlytics was handed to it at start-up.
        assertTrue(ShadowLog.getLogsForTag("Fabric").stream().anyMatch(l -> l.msg.equals("Kit set up: Crashlytics")));
    }

    @Test
    public void theDrawerOpensProvidersAndAbout() {
        Host.saveProvider("bravo", "4321");
        MainActivity main = mainScreen();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_Providers, 0);
        assertTrue(Host.next(main) instanceof ProviderUser);

        drawer.getMenu().performIdentifierAction(R.id.nav_About, 0);
        AboutActivity about = Host.next(main);
        // The expected text follows the app's version, so a version change means changing this
        // string.
        assertEquals("Version 4.00.2", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.onBackPressed();
        // Unlike the provider and call screens, which start the home screen, back finishes About.
        assertTrue(about.isFinishing());
    }

    @Test
    public void hostWithASavedPasscodeCallsAtOnceInHostMode() {
        Host.saveProvider("bravo", "4321");
        // Granting beforehand lets the call go on without a permission prompt.
        // aDeniedPermissionFailsTheCall leaves this out.
        grantCallPermissions();
        MainActivity main = mainScreen();
        main.findViewById(R.id.hostCall).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // While connecting, a progress dialog titled "Connecting" is shown before the call screen
        // starts.
        assertEquals("Connecting", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertMode(Host.next(main), "HostMode");
        assertEquals(1, CallManager.getConnectData().getRole());
        // The host code is the passcode saved with the provider, "4321".
        assertEquals("4321", CallManager.getConnectData().getHostCode());
    }

    @Test
    public void hostWithoutAPasscodeAsksUntilOneIsGivenAndSavesIt() {
        Host.saveProvider("bravo", "");
        grantCallPermissions();
        MainActivity main = mainScreen();
        main.findViewById(R.id.hostCall).performClick();
        AlertDialog first = latestDialog();
        // An empty answer is refused: a new dialog opens, which assertNotSame tells apart from the
        // first.
        answer(first, "");
        AlertDialog second = latestDialog();
        assertNotSame(first, second);
        answer(second, "777");
        // The accepted answer is saved as the host passcode for later calls.
        assertEquals("777", providerUserData().getString("hostPasscode", null));
        Host.waitFor(() -> CallManager.getCallState() == CallEvent.State.Connected);
        assertEquals(1, CallManager.getConnectData().getRole());
    }

    @Test
    public void guestCallsWithTheSavedPasscodeInGuestMode() {
        Host.saveProvider("bravo", "4321");
        providerUserData().edit().putString("guestPasscode", "555").commit();
        grantCallPermissions();
        MainActivity main = mainScreen();
        main.findViewById(R.id.guestCall).performClick();
        AlertDialog dialog = latestDialog();
        // The dialog opens filled with the saved guest passcode.
        assertEquals("555", passcodeField(dialog));
        answer(dialog, "");
        // After an empty answer, the new dialog opens with an empty field rather than the saved
        // code.
        assertEquals("", passcodeField(latestDialog()));
        answer(latestDialog(), "556");
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The typed "556", not the saved "555", is used for the call.
        assertMode(Host.next(main), "GuestMode");
        assertEquals(0, CallManager.getConnectData().getRole());
        // bravo sends its passcode by DTMF, so the guest code goes where the service dials from
        assertEquals("556", CallManager.getConnectData().getHostCode());
    }

    @Test
    public void aDeniedPermissionFailsTheCall() {
        Host.saveProvider("bravo", "4321");
        MainActivity main = mainScreen();
        main.findViewById(R.id.hostCall).performClick();
        // The denial is handed straight to the result handler, since no permissions were granted.
        // The app answers with a "Call failed" toast and a Disconnected state.
        main.onRequestPermissionsResult(42, new String[]{android.Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle();
        assertEquals("Call failed", ShadowToast.getTextOfLatestToast());
        assertEquals(CallEvent.State.Disconnected, CallManager.getCallState());
    }

    @Test
    public void theNotificationsHangUpEndsTheCallAndAForeignHangupDoesNot() throws Exception {
        hostCall("bravo", "4321");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("HANGUP"));
        Host.idle();
        // A plain HANGUP broadcast leaves the call up; only the intent behind the ongoing
        // notification's first action ends it.
        assertEquals(CallEvent.State.Connected, CallManager.getCallState());

        Notification ongoing = CallManager.getConnectData().getNotification();
        ongoing.actions[0].actionIntent.send();
        Host.waitFor(() -> CallManager.getCallState() == CallEvent.State.Disconnected);
    }
}
