package com.galvalor.android.ohdlibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;

import com.galvalor.android.olympushd.ProviderUser;
import com.galvalor.android.olympushd.R;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

import stubs.servers.StandInServers;

/**
 * Does the host's part that Android does for the app: starts the provider's server stand-ins,
 * installs the app signed, creates CallManagerService and hands its binder to bindService, builds the activities the app
 * starts, and runs the main looper while background work finishes.
 */
public final class Host {
    private static ServiceController<CallManagerService> s_service;

    public static CallManagerService start() {
        StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // An installed app is signed, so the package manager reports a signature for it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        // onCreate loads libpjsua2, which a JVM loads in one class loader only: every test that
        // starts the service runs in the same Robolectric sandbox (the default configuration).
        s_service = Robolectric.buildService(CallManagerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CallManagerService.class), s_service.get().onBind(null));
        // Answered on the service's worker after its start-up work, so that work is done here.
        s_service.get().getCallQuality();
        return s_service.get();
    }

    /** Ends the test's call, then the service goes as when Android stops it. */
    public static void stop() {
        CallEvent.State state = CallManager.getCallState();
        if (state == CallEvent.State.Connected || state == CallEvent.State.OnHold) {
            try {
                CallManager.hangupCall();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        waitFor(() -> CallManager.getCallState() == CallEvent.State.Disconnected);
        Application app = RuntimeEnvironment.getApplication();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(new ComponentName(app, CallManagerService.class));
        }
        if (s_service != null) {
            CallManagerService service = s_service.get();
            destroy();
            // Its worker ends the engine last: the next test starts once that is done
            try {
                Field worker = CallManagerService.class.getDeclaredField("m_executor");
                worker.setAccessible(true);
                assertTrue(((ExecutorService) worker.get(service)).awaitTermination(20, TimeUnit.SECONDS));
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Destroys the service, as Android does when it stops it, unless that was done already. */
    public static void destroy() {
        if (s_service != null) {
            s_service.destroy();
            s_service = null;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds the activity that {@code from} started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Saves a provider through the provider screen, as a user does, and waits for it to close. */
    public static void saveProvider(String code, String passcode) {
        ProviderUser screen = Robolectric.buildActivity(ProviderUser.class).setup().get();
        ((EditText) screen.findViewById(R.id.name)).setText("Pat Doe");
        ((EditText) screen.findViewById(R.id.company)).setText("Acme");
        ((EditText) screen.findViewById(R.id.provider)).setText(code);
        ((EditText) screen.findViewById(R.id.passcode)).setText(passcode);
        screen.findViewById(R.id.btn_save).performClick();
        waitFor(screen::isFinishing);
    }
}
