package com.galvalor.android.ohdlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.galvalor.android.ohdlibrary.Exceptions.BadInputException;
import com.galvalor.android.ohdlibrary.Exceptions.NetworkConnectivityException;
import com.galvalor.android.ohdlibrary.Exceptions.WrongStateException;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Endpoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {
    /**
     * A UDP destination on localhost port 5070 that these tests reach with a connected call.
     */
    private static final String REACHABLE = "sip:conf@localhost:5070;transport=udp";

    /**
     * A copy-on-write list, so a test can copy or poll it while the listener adds to it from
     * whatever thread reports.
     */
    private final List<String> m_events = new CopyOnWriteArrayList<>();
    /**
     * Each event is stored as "State/Error", for example "Connected/NoError", which is the form
     * the assertions compare.
     */
    private final CallManager.Listener m_listener = (state, error) -> m_events.add(state + "/" + error);
    private Context m_context;
    private CallManagerService m_service;

    @Before
    public void setUp() {
        m_context = RuntimeEnvironment.getApplication();
        m_service = Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
        // These switches are set through static calls, so the off settings from
        // proximitySensorAndHoldOnIncomingCallCanBeTurnedOff are turned back on before later
        // tests.
        CallManager.setProximitySensor(true);
        CallManager.enableHoldDuringIncomingCall(true);
    }

    /**
     * Role 1 sends both codes in the subject and role 0 sends only the guest code 5678, as the
     * first two tests check.
     */
    private static ConnectData data(String destination, int role) {
        ConnectData data = new ConnectData();
        data.setDestinationAddress(destination);
        data.setHostCode("1234");
        data.setGuestCode("5678");
        data.setRole(role);
        return data;
    }

    /** A TCP destination on this machine where nothing listens. */
    private static String unreachable() throws Exception {
        // Port 0 lets the OS pick a free port. Closing the socket at the end of the try leaves
        // nothing listening there, so a TCP call to it cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "sip:conf@127.0.0.1:" + socket.getLocalPort() + ";transport=tcp";
        }
    }

    /**
     * Adds a TURN server and a tunnel server so the call can use the tunnel. Solution 0 tries the
     * direct call first, while solution 1 goes through the tunnel at once.
     */
    private static ConnectData tunnelled(String destination, int solution) {
        ConnectData data = data(destination, 1);
        data.setTURNAddress("127.0.0.1:3478");
        data.setTunnelServerAddress("https://localhost:8446");
        data.setSolutionID(solution);
        return data;
    }

    private void call(ConnectData data) throws Exception {
        CallManager.makeCall(m_context, data, m_listener);
    }

    /**
     * Returns once CallManager reports Connected, or fails after Host.waitFor's 20 second limit.
     */
    private void connect(ConnectData data) throws Exception {
        call(data);
        waitFor(CallEvent.State.Connected);
    }

    private static void waitFor(CallEvent.State state) {
        Host.waitFor(() -> CallManager.getCallState() == state);
    }

    /**
     * Waits until at least count events have arrived and returns a copy, so later events cannot
     * change what an assertion compares; any extra event makes the equality checks fail.
     */
    private List<String> events(int count) {
        Host.waitFor(() -> m_events.size() >= count);
        return new ArrayList<>(m_events);
    }

    private static String engineLog() {
        StringBuilder log = new StringBuilder();
        // Joins only the messages logged under the CallManagerService tag, one per line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CallManagerService")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    private static void assertWrongState(ThrowingRunnable action) throws Exception {
        try {
            // A WrongStateException from run passes; any other exception propagates and fails the
            // test; no exception at all reaches fail.
            action.run();
            fail("no WrongStateException");
        } catch (WrongStateException expected) {
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void hostCallCarriesBothCodesInTheSubject() throws Exception {
        connect(data(REACHABLE, 1));
        assertEquals(Arrays.asList("Connecting/NoError", "Connected/NoError"), events(2));
        // The whole engine log is passed as the message, so a failed match shows what was sent.
        assertTrue(engineLog(), engineLog().contains("<CallTreatment>Conference</CallTreatment>"
                + "<passcode>1234</passcode><DoublePasscode>5678</DoublePasscode>"));
    }

    @Test
    public void guestCallCarriesTheGuestCodeAndDTMFCarriesNone() throws Exception {
        connect(data(REACHABLE, 0));
        // The guest call carries only the guest code 5678 and no DoublePasscode element.
        assertTrue(engineLog().contains("<passcode>5678</passcode><HybridCallMsgOverride>"));
        assertFalse(engineLog().contains("DoublePasscode"));
        CallManager.hangupCall();
        waitFor(CallEvent.State.Disconnected);

        // Clearing the log leaves the checks that follow seeing only the second call's messages.
        ShadowLog.clear();
        ConnectData dtmf = data(REACHABLE, 1);
        // With the DTMF passcode on, the host code is dialled after connecting as 1234 followed by
        // #, instead of being put in the subject.
        dtmf.setSendDTMFPasscode(true);
        connect(dtmf);
        assertFalse(engineLog().contains("<passcode>"));
        Host.waitFor(() -> engineLog().contains("DTMF digits 1234# "));
    }

    @Test
    public void badInputNoNetworkAndASecondCallAreRefused() throws Exception {
        try {
            CallManager.makeCall(m_context, null, m_listener);
            fail();
        } catch (BadInputException expected) {
        }
        try {
            CallManager.makeCall(null, data(REACHABLE, 1), m_listener);
            fail();
        } catch (BadInputException expected) {
        }
        connect(data(REACHABLE, 1));
        // A second makeCall while a call is connected is refused.
        assertWrongState(() -> call(data(REACHABLE, 1)));

        ConnectivityManager connectivity = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first call is still connected at this point, so getting NetworkConnectivityException
        // instead of WrongStateException shows that the network check comes before the state
        // check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            call(data(REACHABLE, 1));
            fail();
        } catch (NetworkConnectivityException expected) {
        }
    }

    @Test
    public void anUnreachableCallFallsBackThroughTheTunnel() throws Exception {
        // Solution 0 with an unreachable TCP destination: the direct attempt fails, and the call
        // is retried through the tunnel.
        connect(tunnelled(unreachable(), 0));
        assertTrue(engineLog(), engineLog().contains("Making a tunneled call"));
        Field port = CallManagerService.class.getDeclaredField("m_sipForwardPort");
        port.setAccessible(true);
        assertTrue(engineLog().contains("INVITE sip:conf@127.0.0.1:" + port.get(m_service) + ";"));
    }

    @Test
    public void solutionOneCallsThroughTheTunnelAtOnce() throws Exception {
        connect(tunnelled(unreachable(), 1));
        // No direct attempt is logged at all under solution 1.
        assertFalse(engineLog().contains("Making a call"));
        assertEquals(Arrays.asList("Connecting/NoError", "Connected/NoError"), events(2));
    }

    @Test
    public void anUnreachableCallWithoutFallbackFails() throws Exception {
        call(data(unreachable(), 1));
        // With no TURN or tunnel address there is no fallback. The CallFailure error arrives as
        // its own Disconnected event after the NoError one.
        assertEquals(Arrays.asList("Connecting/NoError", "Disconnected/NoError", "Disconnected/CallFailure"),
                events(3));
    }

    @Test
    public void aCallOnTheBoundServiceIsPlacedOnce() throws Exception {
        // The first call binds the service. The second, unreachable call must be placed only once,
        // and not placed again when the binding it asked for arrives.
        connect(data(REACHABLE, 1));
        CallManager.hangupCall();
        waitFor(CallEvent.State.Disconnected);
        ShadowLog.clear();
        call(data(unreachable(), 1));
        // The attempt fails before the main looper hands over the binding that makeCall asked for
        for (long end = System.currentTimeMillis() + 20000; !m_events.contains("Disconnected/CallFailure"); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Running the main looper delivers the pending binding after the failure.
        Host.idle();
        m_service.getCallQuality(); // answered after whatever the binding queued
        // A split limit of -1 keeps trailing empty pieces, so pieces minus one counts every
        // "Making a call", even one at the end of the log; one occurrence gives two pieces.
        assertEquals(engineLog(), 1, engineLog().split("Making a call", -1).length - 1);
    }

    @Test
    public void aServiceStoppedDuringACallHangsUpBeforeTheEngineGoes() throws Exception {
        connect(data(REACHABLE, 1));
        Field lock = CallManagerService.class.getDeclaredField("m_callLock");
        lock.setAccessible(true);
        synchronized (lock.get(m_service)) {
            // The service's worker waits for this lock, so what onDestroy does at once is done first
            Host.destroy();
        }
        Host.waitFor(() -> engineLog().contains("Library destroyed"));
        String log = engineLog();
        // The BYE must be logged before the library is destroyed, so the call is hung up while the
        // engine still exists.
        assertTrue(log, log.contains("Hangup: BYE") && log.indexOf("Hangup: BYE") < log.indexOf("Library destroyed"));
        assertEquals(CallEvent.State.Disconnected, CallManager.getCallState());
    }

    @Test
    public void hangupDisconnectsOnlyALiveCall() throws Exception {
        // With no call, hangup is refused.
        assertWrongState(CallManager::hangupCall);
        connect(data(REACHABLE, 1));
        CallManager.hangupCall();
        waitFor(CallEvent.State.Disconnected);
        // Hangup passes through Disconnecting before Disconnected, which gives four NoError
        // events.
        assertEquals(Arrays.asList("Connecting/NoError", "Connected/NoError", "Disconnecting/NoError",
                "Disconnected/NoError"), events(4));
        assertTrue(engineLog().contains("Hangup: BYE"));
    }

    @Test
    public void dtmfReachesOnlyAConnectedCall() throws Exception {
        // DTMF before any call is refused.
        assertWrongState(() -> CallManager.dialDTMF("1"));
        connect(data(REACHABLE, 1));
        CallManager.dialDTMF("42#");
        // The trailing space in the match keeps "42#" from matching the start of a longer string
        // of digits.
        Host.waitFor(() -> engineLog().contains("DTMF digits 42# "));
    }

    @Test
    public void holdAndUnholdAlsoOnACellularCall() throws Exception {
        // Hold is refused with no call and when the call is already held; unhold is refused on a
        // connected call that is not held.
        assertWrongState(CallManager::holdCall);
        connect(data(REACHABLE, 1));
        assertWrongState(CallManager::unholdCall);
        CallManager.holdCall();
        waitFor(CallEvent.State.OnHold);
        assertWrongState(CallManager::holdCall);
        CallManager.unholdCall();
        waitFor(CallEvent.State.Connected);

        TelephonyManager phone = (TelephonyManager) m_service.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing cellular call puts the SIP call on hold, and going idle takes it off hold
        // again.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(CallEvent.State.OnHold);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(CallEvent.State.Connected);
    }

    @Test
    public void qualityIsHDOnlyForOpusOrG722() throws Exception {
        // Quality is refused when there is no call.
        assertWrongState(CallManager::getCallQuality);
        connect(data(REACHABLE, 1));
        assertEquals(CallManager.Quality.HD, CallManager.getCallQuality());

        Field field = CallManagerService.class.getDeclaredField("m_endpoint");
        field.setAccessible(true);
        Endpoint endpoint = (Endpoint) field.get(m_service);
        // Priority 0 disables a codec in PJSIP, and with both disabled getCallQuality reports SD
        // for the same call.
        endpoint.codecSetPriority("opus/48000/2", (short) 0);
        endpoint.codecSetPriority("G722/16000/1", (short) 0);
        assertEquals(CallManager.Quality.SD, CallManager.getCallQuality());
    }

    @Test
    public void proximitySensorAndHoldOnIncomingCallCanBeTurnedOff() throws Exception {
        SensorManager sensors = (SensorManager) m_service.getSystemService(Context.SENSOR_SERVICE);
        // A distance of 0 is the reading for an object close to the sensor.
        SensorEvent near = SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY), new float[]{0}).build();
        connect(data(REACHABLE, 1));
        shadowOf(sensors).sendSensorEventToListeners(near);
        // The newest wake lock is the one the service took for the near reading, and it is held
        // while the proximity sensor is on.
        PowerManager.WakeLock screenOff = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOff.isHeld());
        CallManager.hangupCall();
        waitFor(CallEvent.State.Disconnected);

        CallManager.setProximitySensor(false);
        CallManager.enableHoldDuringIncomingCall(false);
        // Released by hand, so a held lock after the next call could only come from a new acquire.
        screenOff.release();
        connect(data(REACHABLE, 1));
        shadowOf(sensors).sendSensorEventToListeners(near);
        assertFalse(screenOff.isHeld());
        TelephonyManager phone = (TelephonyManager) m_service.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // There is no state change to wait for, so the test sleeps 300 ms and then checks that the
        // call stayed Connected while the phone rang.
        Thread.sleep(300);
        assertEquals(CallEvent.State.Connected, CallManager.getCallState());
    }

    @Test
    public void losingEveryNetworkEndsTheCall() throws Exception {
        connect(data(REACHABLE, 1));
        ConnectivityManager connectivity = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network is not enough on its own; the connectivity broadcast is what
        // tells the service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        m_context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(CallEvent.State.Disconnected);
    }
}
