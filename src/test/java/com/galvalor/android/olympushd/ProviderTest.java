/*
 * Tests provider setup and the app's network work: looking up a provider code and storing its
 * certificates, colours and logo; registering this device's push token with CAS; the HTTPS helpers
 * of OHDTask; and the host's party list. The cas helper turns CASTask's callbacks into a return
 * value. registered reads the flag that ProviderData keeps. Token refreshes are driven by starting
 * OHDFirebaseInstanceIdService with the instance-id intent, and its onStartCommand reacts only to
 * that action.
 */
package com.galvalor.android.olympushd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.android.ohdlibrary.Host;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest extends AppTest {
    /**
     * Base address of CAS; the request type, "register" or "unregister", is appended to it.
     */
    private static final String CAS = "https://localhost:8444/";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static boolean registered() {
        return new ProviderData(app()).isRegisteredWithCAS();
    }

    private static void refreshToken() {
        // The action string must match exactly: the service calls onTokenRefresh only for that
        // action.
        Robolectric.buildService(OHDFirebaseInstanceIdService.class)
                .withIntent(new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    /** Runs a CAS request the way the app does and returns what failed, or null. */
    private static Exception cas(String request, String passcode, String token) throws Exception {
        // Holders, because the anonymous callback can't assign locals. done gets the request type
        // on success or "failure", so either callback ends the wait below, and outcome stays null
        // on success.
        AtomicReference<Exception> outcome = new AtomicReference<>();
        List<String> done = new ArrayList<>();
        new CASTask(app(), new CASTask.CASTaskResult() {
            public void casRequestSuccess(String requestType) {
                done.add(requestType);
            }

            public void casRequestFailure(Exception e) {
                outcome.set(e);
                done.add("failure");
            }
        }, app().getResources().openRawResource(R.raw.providerdbaws), CAS + request, passcode, token).execute();
        Host.waitFor(() -> !done.isEmpty());
        return outcome.get();
    }

    @Test
    public void aKnownCodeStoresTheProviderAndTheMainScreenShowsIt() {
        ProviderUser first = Robolectric.buildActivity(ProviderUser.class).setup().get();
        assertEquals(android.view.View.INVISIBLE, first.findViewById(R.id.btn_close).getVisibility());
        // With no provider saved yet, the close button is hidden and the save button reads
        // "Continue".
        assertEquals("Continue", ((TextView) first.findViewById(R.id.btn_save)).getText().toString());
        first.onBackPressed();
        assertTrue(shadowOf(first).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Back starts the home screen but leaves this screen open, so no other screen can be
        // reached before a provider is chosen.
        assertFalse(first.isFinishing());

        Host.saveProvider("ALPHA", "1234");
        // Provider id 101, the same id that the Crashlytics keys below report for alpha.
        assertTrue(app().getSharedPreferences("ProviderUserData", 0).getString("connectData", "").contains("\"101\""));
        for (String key : new String[]{"name=Pat Doe", "company=Acme", "id=101", "code=alpha"}) {
            // Crashlytics.setString, as built here, logs "key=value", so these lines show which
            // provider details were set as crash-report keys.
            assertTrue(key, ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(l -> l.msg.equals(key)));
        }
        for (String file : new String[]{"certificate.pem", "contexwebcertificate.cer", "cascertificate.cer"}) {
            assertTrue(file, app().getFileStreamPath(file).exists());
        }
        MainActivity main = mainScreen();
        // The host call button takes the provider's colour, opaque 0xFF1565C0, and its logo is
        // decoded 64 pixels wide.
        assertEquals(0xFF1565C0, ((ColorDrawable) main.findViewById(R.id.hostCall).getBackground()).getColor());
        ImageView logo = main.findViewById(R.id.logo_view);
        assertEquals(64, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

        Host.saveProvider("bravo", "1234");
        assertFalse(app().getFileStreamPath("certificate.pem").exists());
        // Switching to bravo removes alpha's certificate file and saved logo.
        assertNull(app().getSharedPreferences("logoData", 0).getString("logoString", null));
    }

    @Test
    public void anUnknownCodeOrNoneShowsTheProviderAlert() {
        ProviderUser screen = Robolectric.buildActivity(ProviderUser.class).setup().get();
        screen.findViewById(R.id.btn_save).performClick();
        // With no code typed, the alert shows at once, without any request.
        assertTrue("no request is awaited", ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) screen.findViewById(R.id.provider)).setText("nosuch");
        screen.findViewById(R.id.btn_save).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Select a provider", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // An unknown code gets the "Select a provider" alert and leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theStartRegistersWithCASAndAChangedCodeOrPasscodeUnregisters() throws Exception {
        refreshToken();
        String token = new ProviderData(app()).getCurrentDeviceTokenFromSharedPref();
        assertNotNull(token);
        Host.saveProvider("alpha", "1234");
        mainScreen();
        // Starting the main screen registers the token in the background, hence the wait.
        Host.waitFor(ProviderTest::registered);
        Host.saveProvider("alpha", "5678");
        // Asserted right after saving, with no wait: saving a new passcode clears the registered
        // flag at once.
        assertFalse("a changed passcode alone unregisters", registered());
        mainScreen();
        Host.waitFor(ProviderTest::registered);

        Host.saveProvider("bravo", "5678");
        assertFalse(registered());
        // Retries an unregister for the same token until CAS answers with an error, the answer
        // that casAnswersWithAnErrorForNoTokenOrAnUnknownDevice shows for a device it does not
        // know.
        Host.waitFor(() -> {
            try {
                return cas("unregister", "1234", token) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void withNotificationsOffTheStartUnregisters() throws Exception {
        refreshToken();
        Host.saveProvider("alpha", "1234");
        mainScreen();
        Host.waitFor(ProviderTest::registered);
        // With notifications turned off in Robolectric's NotificationManager, the next start
        // unregisters.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        mainScreen();
        Host.waitFor(() -> !registered());
    }

    @Test
    public void aTokenRefreshKeepsThePreviousTokenAndMarksTheDeviceUnregistered() {
        new ProviderData(app()).setRegisteredWithCas(true);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("CurrentDeviceToken", "old").commit();
        refreshToken();
        assertEquals("old", PreferenceManager.getDefaultSharedPreferences(app()).getString("PreviousDeviceToken", null));
        // The refresh moves the old token to PreviousDeviceToken in the default preferences and
        // clears the registered flag.
        assertFalse(registered());
    }

    @Test
    public void casAnswersWithAnErrorForNoTokenOrAnUnknownDevice() throws Exception {
        assertNotNull(cas("register", "1234", null));
        assertNotNull(cas("unregister", "1234", "never-registered"));
        // Order matters: the unregister at the next line succeeds only because device-a was
        // registered here.
        assertNull(cas("register", "1234", "device-a"));
        assertNull(cas("unregister", "1234", "device-a"));
    }

    @Test
    public void tasksTrustOnlyLoadedCertificatesAndTell404FromOtherErrors() throws Exception {
        // The null arguments are enough here, since only the HTTPS helpers inherited from OHDTask
        // are used.
        OHDTask task = new PartyListTask(app(), null, null);
        try {
            task.getHTTPSResponseString("https://providers.example/providers/101");
            // Before any certificate is loaded, the lookup fails with SSLException.
            fail("trusted an unloaded certificate");
        } catch (SSLException expected) {
        }
        // Loads the provider certificate resource under the alias "ca"; after that the same
        // request succeeds.
        task.loadCertificateWithName(app().getResources().openRawResource(R.raw.providerdbaws), "ca");
        assertTrue(task.getHTTPSResponseString("https://providers.example/providers/101").contains("alpha"));
        try {
            task.getHTTPSResponseInputStream("https://providers.example/202/logo.png");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            task.postHTTPSJSON("https://providers.example/providers/101", "{}");
            fail();
        } catch (IOException expected) {
            // A failed POST gives an IOException that is not FileNotFoundException, so it is not
            // mistaken for a missing resource.
            assertFalse(expected instanceof FileNotFoundException);
        }
    }

    @Test
    public void theHostsCallScreenOpensThePartyList() {
        CallProgressActivity call = hostCall("alpha", "1234");
        // The party-list button becomes visible only some time after the screen opens, so the test
        // waits for it.
        Host.waitFor(() -> call.findViewById(R.id.btn_partyList).getVisibility() == android.view.View.VISIBLE);
        call.findViewById(R.id.btn_partyList).performClick();
        PartyListActivity list = Host.next(call);
        ListView rows = list.findViewById(R.id.list);
        Host.waitFor(() -> rows.getAdapter() != null);
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("Participants: 5", ((TextView) list.findViewById(R.id.participants_count)).getText().toString());
        // Row 1's raw state is shown through Party's mapping, here as "Hold".
        TextView state = rows.getAdapter().getView(1, null, rows).findViewById(R.id.connectState);
        assertEquals("Hold", state.getText().toString());
        TextView timer = list.findViewById(R.id.textView_timer);
        Host.waitFor(() -> !timer.getText().toString().isEmpty());

        app().sendBroadcast(new Intent("HANGUP"));
        Host.idle();
        // A plain HANGUP broadcast finishes the party list.
        assertTrue(list.isFinishing());
    }

    @Test
    public void thePartyListTimerStopsWithTheScreen() throws Exception {
        Intent intent = new Intent(app(), PartyListActivity.class)
                .putExtra("domain", "localhost:8445").putExtra("hostPasscode", "1234").putExtra("canShowTimer", true);
        assertTimerStopsWithTheScreen(Robolectric.buildActivity(PartyListActivity.class, intent).setup());
    }

    @Test
    public void aFailedPartyListLoadSaysInvalidRequest() {
        Host.saveProvider("alpha", "1234");
        Intent intent = new Intent(app(), PartyListActivity.class)
                .putExtra("domain", "localhost:8445").putExtra("hostPasscode", "9999");
        Robolectric.buildActivity(PartyListActivity.class, intent).setup();
        Host.waitFor(() -> "Invalid request".equals(ShadowToast.getTextOfLatestToast()));
    }
}
