/*
 * Runs a bound Android service that places and manages one outgoing SIP conference call through
 * the PJSUA2 endpoint, either directly or through local tunnel forward ports. Callers bind through
 * PJSIPBinder, hand over connect data with setConnectData, then drive the call with makeCall,
 * hangupCall, dialDtmf, holdCall and unHoldCall, each of which queues its work on one
 * single-threaded scheduled executor so library calls run in submission order. Call state lives in
 * m_callState, read and written mainly under m_callLock, and is changed only by setCallEvent,
 * which informs the static listener and switches audio mode and foreground status. MyCall's state
 * callback drives the transitions, including a retry as a tunneled call when a direct attempt dies
 * while still connecting. Sensor, connectivity and phone-state listeners registered in onCreate
 * turn the screen off near the ear, hang up on network loss and hold during cellular calls.
 */
package com.galvalor.android.ohdlibrary;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.StreamInfo;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.TunnelConfig;
import org.pjsip.pjsua2.pj_turn_tp_type;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.pjsip.pjsua2.pjsua_ipv6_use;

public class CallManagerService extends Service {
    private final String NAME = "Olympus HD Library";
    private final String TAG = "CallManagerService";

    private Endpoint m_endpoint;
    private EpConfig m_epConfig;
    private MyLogWriter m_logWriter;
    private TransportConfig m_udpTransportConfig;
    private TransportConfig m_tcpTransportConfig;
    private TransportConfig m_tlsTransportConfig;
    private TlsConfig m_tlsConfig;
    /**
     * -1 marks that no transport of that kind is open; makeCall closes each ID that is not -1 and
     * resets it before opening fresh transports, so only the latest call's UDP and TLS transports
     * stay bound.
     */
    private int m_udpTransportID = -1;
    private int m_udp6TransportID = -1;
    private int m_tlsTransportID = -1;
    private int m_tls6TransportID = -1;

    private Account m_account;
    private AccountConfig m_accountConfig;
    /**
     * setConnectData fills the pending copy; makeCall copies it into m_connectData, which the
     * callbacks and setCallEvent then use for the rest of that call, so new data given mid-call
     * takes effect only on the next makeCall.
     */
    private ConnectData m_pendingConnectData, m_connectData;
    private int m_sipForwardPort;
    private int m_turnForwardPort;

    private MyCall m_call;
    /**
     * Kept across calls and rebuilt by each makeCall; it carries the Subject header sent with the
     * INVITE.
     */
    private CallOpParam m_param;
    /**
     * One worker thread runs queued tasks one at a time, so a hangupCall task waiting for the
     * disconnect also delays every task queued after it.
     */
    private ScheduledExecutorService m_executor;
    private MediaPlayer m_mediaPlayer;

    /**
     * Audio mode found at creation; it is restored whenever the call ends and again in onDestroy.
     */
    private int m_currentMode;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private PowerManager.WakeLock mWakeLock;

    private final IBinder m_binder = new PJSIPBinder();
    private CallEvent.State m_callState = CallEvent.State.Disconnected;
    private CallEvent.Error m_callError = null;
    /**
     * Guards m_callState and m_tunnelCallOnDisconnect, and is also the monitor hangupCall waits on
     * and onCallState notifies when the call disconnects.
     */
    private final Object m_callLock = new Object();
    /**
     * True while a direct call attempt has a tunneled retry pending; getCurrentCallState reports
     * Connecting instead of Disconnected while it is set, and hangupCall and the Confirmed
     * callback clear it.
     */
    private boolean m_tunnelCallOnDisconnect;
    /**
     * Both flags default to true; onCreate registers the proximity and phone-state listeners
     * before either setter can run.
     */
    private boolean m_proximitySensor = true;
    private boolean m_holdDuringIncomingCall = true;

    enum Quality {HD, SD}
    /**
     * m_quality is null until requestHDCallStatus answers; getCallQuality waits on m_qualityLock
     * for that answer.
     */
    private final Object m_qualityLock = new Object();
    private Quality m_quality;

    /**
     * Call subclass whose callbacks map the library's invite states onto CallEvent states and
     * connect call audio to the device.
     */
    private class MyCall extends Call {
        MyCall(Account acc) {
            super(acc);
        }

        /**
         * CONFIRMED becomes Connected and, in DTMF passcode mode, schedules the host code plus "#"
         * (host code "1234" sends "1234#") one second later; DISCONNECTED becomes Disconnected,
         * then a failed connecting attempt either queues the tunneled retry or reports
         * CallFailure. Other invite states change nothing. Any exception, including from getInfo,
         * is only logged.
         */
        @Override
        public void onCallState(OnCallStateParam prm) {
            try {
                CallInfo ci = getInfo();
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    synchronized (m_callLock) {
                        // Clearing the flag here means a later disconnect of this established call
                        // never triggers the tunneled retry.
                        m_tunnelCallOnDisconnect = false;
                        setCallEvent(CallEvent.State.Connected, CallEvent.Error.NoError);
                        if (m_connectData.getSendDTMFPasscode()) {
                            // The delay of one second goes through the executor, and the scheduled
                            // task sends the digits only if the call is still Connected when it
                            // runs.
                            CallManagerService.this.dialDtmf(m_connectData.getHostCode() + "#", 1);
                        }
                    }
                } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED){
                    synchronized (m_callLock) {
                        // The previous state has to be read before setCallEvent overwrites it,
                        // since it decides between retry, failure and a normal hangup.
                        CallEvent.State previousState = m_callState;
                        setCallEvent(CallEvent.State.Disconnected, CallEvent.Error.NoError);

                        if (previousState == CallEvent.State.Connecting) {
                            if (m_tunnelCallOnDisconnect) {
                                // The retry is queued rather than run here, and it rechecks both
                                // the state and the flag under the lock, because a hangupCall or
                                // another makeCall may have run in between and cleared the flag.
                                m_executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (m_callLock) {
                                            if (m_callState == CallEvent.State.Disconnected &&
                                                    m_tunnelCallOnDisconnect) {
                                                m_tunnelCallOnDisconnect = false;
                                                CallManagerService.this.makeCall(true);
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Reached when a connecting attempt ends with no retry pending,
                                // which includes a failed tunneled attempt, so the listener gets
                                // Disconnected and then CallFailure.
                                setCallEvent(CallEvent.State.Disconnected, CallEvent.Error.CallFailure);
                            }

                        } else if (previousState == CallEvent.State.Disconnecting ||
                                previousState == CallEvent.State.Connected ||
                                previousState == CallEvent.State.OnHold){
                            setCallEvent(CallEvent.State.Disconnected, CallEvent.Error.NoError);
                        }

                        // Wakes the hangupCall task that may be waiting on m_callLock; only that
                        // executor task waits on this monitor, so notify reaches it.
                        m_callLock.notify();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        /**
         * Notification when call's media state has changed.
         */
        @Override
        public void onCallMediaState(OnCallMediaStateParam prm)
        {
            // Connects audio for each media slot of the call that is audio and either active or on
            // remote hold; other slots and other statuses are left untouched.
            CallInfo ci;
            try
            {
                ci = getInfo();
            }
            catch (Exception e)
            {
                Log.e(TAG, e.toString());
                return;
            }

            CallMediaInfoVector cmiv = ci.getMedia();

            for (int i = 0; i < cmiv.size(); i++)
            {
                CallMediaInfo cmi = cmiv.get(i);

                if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                        (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                                cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
                {
                    // unfortunately, on Java too, the returned Media cannot be
                    // downcasted to AudioMedia

                    Media m = getMedia(i);
                    // The index i passed to getMedia matches the slot index of the CallMediaInfo
                    // just checked.
                    AudioMedia am = AudioMedia.typecastFromMedia(m);

                    // connect ports
                    try {
                        // The two transmits together give two-way audio: microphone capture into
                        // the call, and call audio out to the playback device.
                        m_endpoint.audDevManager().getCaptureDevMedia().startTransmit(am);
                        am.startTransmit(m_endpoint.audDevManager().getPlaybackDevMedia());
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }
    }

    /* Log writer */
    private class MyLogWriter extends LogWriter {
        /**
         * Maps library log level 1 to errors, other levels up to 3 to warnings and higher levels
         * to info, turning CRLF line ends into LF for logcat.
         */
        @Override
        public void write(LogEntry entry) {
            if (entry.getLevel() == 1) {
                Log.e(TAG, entry.getMsg().replace("\r\n", "\n"));
            } else if (entry.getLevel() <= 3) {
                Log.w(TAG, entry.getMsg().replace("\r\n", "\n"));
            } else {
                Log.i(TAG, entry.getMsg().replace("\r\n", "\n"));
            }
        }
    }

    /**
     * Binding clients reach the service instance through PJSIPBinder.getService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

    /**
     * START_STICKY asks the system to recreate the service if its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    /**
     * Captures the audio mode to restore later, registers the proximity, connectivity and
     * phone-state listeners, and creates the executor before initializeUnderlyingConfiguration
     * queues the endpoint setup on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The native library has to be loaded before any PJSUA2 object, such as the Endpoint, is
        // created.
        System.loadLibrary("pjsua2");

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        m_currentMode = am.getMode();

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A proximity wake lock turns the screen off while held; the sensor listener acquires and
        // releases it.
        mWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "CallManagerService.java");
        mSensorManager.registerListener(mSensorEventListener, mProximity,
                SensorManager.SENSOR_DELAY_NORMAL);

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);

        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null && m_holdDuringIncomingCall) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // The executor must exist before initializeUnderlyingConfiguration, which only queues work
        // on it.
        m_executor = Executors.newSingleThreadScheduledExecutor();
        initializeUnderlyingConfiguration();
    }

    /**
     * Queued endpoint setup: create the library, initialize it with the user agent and log writer,
     * set codec priorities, start it, then bind TCP and TCP6 transports. An exception in the first
     * steps is logged and the transport setup still runs. Ends by publishing Disconnected with
     * NoError to the listener.
     */
    void initializeUnderlyingConfiguration() {
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (m_callLock) {
                    m_endpoint = new Endpoint();

                    try {
                        m_endpoint.libCreate();

                        m_epConfig = new EpConfig();
                        m_epConfig.getUaConfig().setUserAgent("Olympus HD Library/ (Android)");
                        m_logWriter = new MyLogWriter();
                        m_epConfig.getLogConfig().setWriter(m_logWriter);

                        m_endpoint.libInit(m_epConfig);

                        // Codec priorities are set after libInit, when the codecs can be
                        // enumerated, and before libStart.
                        setCodecPriorities();

                        m_endpoint.libStart();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }

                    m_tcpTransportConfig = new TransportConfig();
                    // Tries ports 5060 through 5109 and keeps the first that binds; if all 50
                    // fail, only warnings are logged and no TCP transport exists. The TCP6 search
                    // below reuses the same config and starts again at 5060.
                    for (int i = 5060; i < 5110; i++) {
                        try {
                            m_tcpTransportConfig.setPort(i);
                            m_endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP,
                                    m_tcpTransportConfig);
                            break;
                        } catch (Exception e) {
                            Log.w(TAG, e.toString());
                        }
                    }
                    for (int i = 5060; i < 5110; i++) {
                        try {
                            m_tcpTransportConfig.setPort(i);
                            m_endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP6,
                                    m_tcpTransportConfig);
                            break;
                        } catch (Exception e) {
                            Log.w(TAG, e.toString());
                        }
                    }

                    // Taken once here and reused by every tunneled call.
                    m_sipForwardPort = m_endpoint.getSIPTunnelForwardPort();
                    m_turnForwardPort = m_endpoint.getTURNTunnelForwardPort();

                    setCallEvent(CallEvent.State.Disconnected, CallEvent.Error.NoError);
                }
            }
        });
    }

    /**
     * Queued so it stays ordered with makeCall tasks; a null argument is ignored and leaves the
     * previous pending data in place.
     */
    void setConnectData(final ConnectData connectData) {
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                if (connectData != null) {
                    m_pendingConnectData = connectData;
                    Log.i(TAG, m_pendingConnectData.toString());
                }
            }
        });
    }

    /**
     * Blocks the caller until a quality is known, queueing a request and waiting up to one second
     * per round. Holding m_qualityLock while queueing means the request task cannot set the value
     * and notify until wait has released the lock. Each timeout queues another request, so a busy
     * executor collects several and the first to run answers. Calling this on the executor thread
     * would keep the loop going forever, as the queued request could never run.
     */
    Quality getCallQuality() {
        m_quality = null;

        synchronized (m_qualityLock) {
            while (m_quality == null) {
                requestHDCallStatus();
                try {
                    m_qualityLock.wait(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Quality quality;
            if (m_quality.equals(Quality.HD)) {
                quality = Quality.HD;
            } else {
                quality = Quality.SD;
            }

            return quality;
        }
    }

    /**
     * Reads the codec of stream 0: "opus" or "G722" gives HD, any other name (for example "PCMU")
     * gives SD. If there is no call or getStreamInfo throws, the answer is SD, so a waiting
     * getCallQuality always gets a value.
     */
    void requestHDCallStatus() {
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (m_qualityLock) {
                    StreamInfo streamInfo;
                    try {
                        streamInfo = m_call.getStreamInfo(0);
                    } catch (Exception e) {
                        m_quality = Quality.SD;
                        m_qualityLock.notifyAll();
                        return;
                    }

                    String codecName = streamInfo.getCodecName();
                    if ("opus".equals(codecName) || "G722".equals(codecName))
                    {
                        m_quality = Quality.HD;
                    } else {
                        m_quality = Quality.SD;
                    }

                    m_qualityLock.notifyAll();
                }
            }
        });
    }

    /**
     * false unregisters the sensor listener at once; true only records the flag. onDestroy
     * unregisters only when the flag is still true, so the listener is not removed twice.
     */
    void setProximitySensor(boolean mode) {
        m_proximitySensor = mode;
        if (!m_proximitySensor) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    /**
     * false stops phone-state listening at once; true only records the flag, which onDestroy
     * checks before removing the listener.
     */
    void enableHoldDuringIncomingCall(boolean enable) {
        m_holdDuringIncomingCall = enable;

        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (mgr != null && !m_holdDuringIncomingCall) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Copies a raw resource into a private app file of the given name in 1024-byte chunks;
     * MODE_PRIVATE replaces any existing file.
     */
    private void loadResource(int resource, String filename) throws IOException {
        InputStream in = getApplicationContext().getResources().openRawResource(resource);
        FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
        byte[] buff = new byte[1024];
        int read;

        while((read = in.read(buff)) != -1){
            out.write(buff, 0, read);
        }
    }

    /**
     * Gives each enumerated codec the priority at the same position in the array, so the first
     * codec gets 98, the second 97 and so on. With more than 14 codecs the array index throws, the
     * exception is logged and the remaining codecs keep their default priorities.
     */
    private void setCodecPriorities() {
        try {
            CodecInfoVector codecInfoVector = m_endpoint.codecEnum();
            short[] codecPriorities = new short[]{98, 97, 99, 104, 10, 200, 199, 254, 255, 4, 6, 7, 8, 9};

            for (int i=0; i < codecInfoVector.size(); i++) {
                CodecInfo codecInfo = codecInfoVector.get(i);

                m_endpoint.codecSetPriority(codecInfo.getCodecId(), codecPriorities[i]);
                Log.i(TAG, codecInfo.getCodecId());
                Log.i(TAG, String.valueOf(codecPriorities[i]));
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Public entry: acts only when Disconnected with no retry pending, so a second call request
     * during a call is ignored. Solution 0 calls directly and arms the tunneled fallback if
     * tunneling is enabled; solution 1 with tunneling calls tunneled at once; any other
     * combination leaves the state as it is. setConnectData must have run first, since the pending
     * data is read here.
     */
    void makeCall() {
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (m_callLock) {
                    if (m_callState == CallEvent.State.Disconnected && !m_tunnelCallOnDisconnect) {
                        m_connectData = m_pendingConnectData;
                        if (m_connectData.getSolutionID() == 0) {
                            m_tunnelCallOnDisconnect = m_connectData.isTunnelingEnabled();
                            makeCall(false);
                        } else if (m_connectData.getSolutionID() == 1 && m_connectData.isTunnelingEnabled()) {
                            m_tunnelCallOnDisconnect = false;
                            makeCall(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Marks the call Disconnecting, clears the fallback so the disconnect is not retried, hangs up
     * and waits up to 60 seconds for onCallState to notify. Waiting releases m_callLock so the
     * callback can enter it. If hangup throws, the task returns at once and the state stays
     * Disconnecting. Does nothing when already Disconnected.
     */
    void hangupCall() {
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (m_callLock) {
                    if (m_callState != CallEvent.State.Disconnected) {
                        setCallEvent(CallEvent.State.Disconnecting, CallEvent.Error.NoError);
                        m_tunnelCallOnDisconnect = false;
                        try {
                            m_call.hangup(new CallOpParam());
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            return;
                        }

                        try {
                            m_callLock.wait(60000L);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * Both callers hold m_callLock. Updates STUN, closes the previous call's transports, builds
     * the Subject header, binds new UDP and optional TLS transports, creates a new account with
     * proxy, TURN/ICE and SRTP settings, sets up tunnels when tunnelCall is true and places the
     * call. Setup errors are only logged and the call is still attempted.
     */
    private void makeCall(boolean tunnelCall) {
        if (!tunnelCall) {
            Log.i(TAG, "Making a call");
        } else {
            Log.i(TAG, "Making a tunneled call");
        }

        try {
            // An empty STUN address leaves the endpoint's current STUN servers in place.
            if (!m_connectData.getSTUNAddress().equals("")) {
                StringVector stunAddress = new StringVector();
                stunAddress.add(m_connectData.getSTUNAddress());
                m_endpoint.natUpdateStunServers(stunAddress, false);
            }

            // Closing the last call's transports frees their ports so the searches below can bind
            // from 5060 and 5061 again.
            if (m_udpTransportID != -1) {
                m_endpoint.transportClose(m_udpTransportID);
                m_udpTransportID = -1;
            }

            if (m_udp6TransportID != -1) {
                m_endpoint.transportClose(m_udp6TransportID);
                m_udp6TransportID = -1;
            }

            if (m_tlsTransportID != -1) {
                m_endpoint.transportClose(m_tlsTransportID);
                m_tlsTransportID = -1;
            }

            if (m_tls6TransportID != -1) {
                m_endpoint.transportClose(m_tls6TransportID);
                m_tls6TransportID = -1;
            }

            // The native object behind the old parameter is released before it is replaced; the
            // other configs below follow the same pattern.
            if (m_param != null) {
                m_param.delete();
            }

            m_param = new CallOpParam();

            // The Subject header value is a run of tags; for a guest with code "55", UserDef1 "A",
            // DTMF passcode off and no connect message it becomes
            // <CallTreatment>Conference</CallTreatment><UserDef1>A</UserDef1><passcode>55</passcode>.
            SipHeader header = new SipHeader();
            header.setHName("Subject");

            StringBuilder hValue = new StringBuilder();
            hValue.append("<CallTreatment>Conference</CallTreatment>");

            if (!m_connectData.getUserDefOne().equals("")) {
                hValue.append("<UserDef1>" + m_connectData.getUserDefOne() + "</UserDef1>");
            }

            // Passcodes go in the header only when they are not sent as DTMF; role 1 sends the
            // host code plus the guest code as DoublePasscode when that is non-empty, other roles
            // send the guest code alone.
            if (!m_connectData.getSendDTMFPasscode()) {
                String passcode, secondaryPasscode = "";
                if (m_connectData.getRole() == 1) {
                    passcode = m_connectData.getHostCode();
                    secondaryPasscode = m_connectData.getGuestCode();
                } else {
                    passcode = m_connectData.getGuestCode();
                }
                hValue.append("<passcode>").append(passcode).append("</passcode>");

                if (!secondaryPasscode.equals("")) {
                    hValue.append("<DoublePasscode>").append(secondaryPasscode).append("</DoublePasscode>");
                }
            }

            if (!m_connectData.getConnectMessage().equals("")) {
                hValue.append("<HybridCallMsgOverride>");
                hValue.append(m_connectData.getConnectMessage());
                hValue.append("</HybridCallMsgOverride>");
            }

            header.setHValue(hValue.toString());

            SipHeaderVector hVector = new SipHeaderVector();
            hVector.add(header);

            m_param.getTxOption().setHeaders(hVector);
            header.delete();
            hVector.delete();

            if (m_udpTransportConfig != null) {
                m_udpTransportConfig.delete();
            }
            m_udpTransportConfig = new TransportConfig();

            // Same first-free-port search over 5060 through 5109 as for TCP; the IDs are kept so
            // the next makeCall can close these transports.
            for (int i = 5060; i < 5110; i++) {
                try {
                    m_udpTransportConfig.setPort(i);
                    m_udpTransportID = m_endpoint.transportCreate(
                            pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, m_udpTransportConfig);
                    break;
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }

            for (int i = 5060; i < 5110; i++) {
                try {
                    m_udpTransportConfig.setPort(i);
                    m_udp6TransportID = m_endpoint.transportCreate(
                            pjsip_transport_type_e.PJSIP_TRANSPORT_UDP6, m_udpTransportConfig);
                    break;
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }

            if (m_connectData.isTLSEnabled()) {
                if (m_tlsTransportConfig != null) {
                    m_tlsTransportConfig.delete();
                }

                if (m_tlsConfig != null) {
                    m_tlsConfig.delete();
                }

                m_tlsTransportConfig = new TransportConfig();
                m_tlsConfig = new TlsConfig();
                m_tlsConfig.setVerifyServer(m_connectData.getVerifyServer());
                // The CA list is the file certificate.pem in the app's private files directory,
                // set only when the server certificate is to be verified.
                if (m_connectData.getVerifyServer()) {
                    m_tlsConfig.setCaListFile((getApplicationContext()
                            .getFileStreamPath("certificate.pem")
                            .getPath()));
                }
                m_tlsTransportConfig.setTlsConfig(m_tlsConfig);

                // TLS searches ports 5061 through 5110, one above the UDP and TCP range.
                for (int i = 5061; i < 5111; i++) {
                    try {
                        m_tlsTransportConfig.setPort(i);
                        m_tlsTransportID = m_endpoint.transportCreate(
                                pjsip_transport_type_e.PJSIP_TRANSPORT_TLS,
                                m_tlsTransportConfig);
                        break;
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                }

                for (int i = 5061; i < 5111; i++) {
                    try {
                        m_tlsTransportConfig.setPort(i);
                        m_tls6TransportID = m_endpoint.transportCreate(
                                pjsip_transport_type_e.PJSIP_TRANSPORT_TLS6,
                                m_tlsTransportConfig);
                        break;
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                }
            }

            if (m_account != null) {
                m_account.delete();
            }
            if (m_accountConfig != null) {
                m_accountConfig.delete();
            }

            m_account = new Account();
            m_accountConfig = new AccountConfig();

            // A display name "Ann" with username "u1" gives "Ann" in quotes followed by
            // <sip:u1@localhost>; without a name only the angle-bracket URI remains.
            if (m_connectData.getDisplayName() != null && !m_connectData.getDisplayName().equals("")) {
                m_accountConfig.setIdUri("\"" + m_connectData.getDisplayName() + "\" <sip:" + m_connectData.getUsername() + "@localhost>");
            } else {
                m_accountConfig.setIdUri(" <sip:" + m_connectData.getUsername() + "@localhost>");
            }

            // Session timer expiry of 240 seconds for calls on this account.
            m_accountConfig.getCallConfig().setTimerSessExpiresSec(240);

            if (!m_connectData.getOutboundProxyAddress().equals("")) {
                StringVector proxyAddress = new StringVector();
                if (tunnelCall) {
                    String forwardedProxyAddress = m_connectData.getOutboundProxyAddress().replaceFirst("[^:@]+(:\\d+)?;", "127.0.0.1:" + m_sipForwardPort + ";");
                    proxyAddress.add(forwardedProxyAddress);
                } else {
                    proxyAddress.add(m_connectData.getOutboundProxyAddress());
                }

                m_accountConfig.getSipConfig().setProxies(proxyAddress);
                proxyAddress.delete();
            }

            // A non-empty TURN address turns on TURN and ICE with at most 3 host candidates and
            // the given credentials.
            if (!m_connectData.getTURNAddress().equals("")) {
                m_accountConfig.getNatConfig().setTurnEnabled(true);
                m_accountConfig.getNatConfig().setIceEnabled(true);
                m_accountConfig.getNatConfig().setIceMaxHostCands(3);
                m_accountConfig.getNatConfig().setTurnUserName(m_connectData.getTURNUsername());
                m_accountConfig.getNatConfig().setTurnPassword(m_connectData.getTURNPassword());

                // Tunneled TURN goes to the local forward port over TCP; direct TURN goes to the
                // real server over UDP, and media IPv6 is enabled when the TURN IP parses as an
                // IPv6 address.
                if (tunnelCall) {
                    m_accountConfig.getNatConfig().setTurnServer("127.0.0.1:" + m_turnForwardPort);
                    m_accountConfig.getNatConfig().setTurnConnType(pj_turn_tp_type.PJ_TURN_TP_TCP);
                } else {
                    try {
                        if (InetAddress.getByName(m_connectData.getTURNIPAddress())
                                instanceof Inet6Address) {
                            m_accountConfig.getMediaConfig()
                                    .setIpv6Use(pjsua_ipv6_use.PJSUA_IPV6_ENABLED);
                        }
                    } catch(UnknownHostException e) {
                        Log.e(TAG, e.toString());
                    }

                    m_accountConfig.getNatConfig().setTurnServer(m_connectData.getTURNAddress());
                    m_accountConfig.getNatConfig().setTurnConnType(pj_turn_tp_type.PJ_TURN_TP_UDP);
                }
            }

            // With TLS signalling, media must also use SRTP.
            if (m_connectData.isTLSEnabled()) {
                m_accountConfig.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
            }

            m_account.create(m_accountConfig);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // Setup failures above are only logged; the proxy check, tunnel setup and call below still
        // run with whatever state exists.
        String proxyAddress = null;
        int proxyPort = 0;
        boolean proxy = false;
        try {
            // Asks the default ProxySelector for an https URI of the tunnel server; only an HTTP
            // proxy as the first entry is used, and a DIRECT entry or any exception leaves the
            // tunnels without a proxy.
            ProxySelector defaultProxySelector = ProxySelector.getDefault();
            List<Proxy> proxyList = defaultProxySelector.select(new URI("https://" + m_connectData.getTunnelServerAddress()));
            if (proxyList.get(0).type() == Proxy.Type.HTTP) {

                InetSocketAddress p = ((InetSocketAddress) proxyList.get(0).address());
                proxyAddress = p.getHostString();
                proxyPort = p.getPort();
                Log.i(TAG, "Proxy Address: " + proxyAddress);
                Log.i(TAG, "Proxy Port: " + proxyPort);
                proxy = true;
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }

        // Two tunnels are configured: SIP to the outbound proxy if one is set, otherwise to the
        // call destination, and TURN to the TURN server's IP and port.
        if (tunnelCall) {
            TunnelConfig tunnelSIPConfig = new TunnelConfig();
            tunnelSIPConfig.setServerURL(m_connectData.getTunnelServerAddress());
            if (!m_connectData.getOutboundProxyAddress().equals("")) {
                tunnelSIPConfig.setDestHost(m_connectData.getOutboundProxyIPAddress());
                tunnelSIPConfig.setDestPort(m_connectData.getOutboundProxyPort());
            } else {
                tunnelSIPConfig.setDestHost(m_connectData.getDestinationIPAddress());
                tunnelSIPConfig.setDestPort(m_connectData.getDestinationPort());
            }
            if (proxy) {
                tunnelSIPConfig.setProxyAddress(proxyAddress);
                tunnelSIPConfig.setProxyPort(proxyPort);
            }

            TunnelConfig tunnelTURNConfig = new TunnelConfig();
            tunnelTURNConfig.setServerURL(m_connectData.getTunnelServerAddress());
            tunnelTURNConfig.setDestHost(m_connectData.getTURNIPAddress());
            tunnelTURNConfig.setDestPort(m_connectData.getTURNPort());
            if (proxy) {
                tunnelTURNConfig.setProxyAddress(proxyAddress);
                tunnelTURNConfig.setProxyPort(proxyPort);
            }

            m_endpoint.setTunnelConfig(tunnelSIPConfig, tunnelTURNConfig);

            tunnelSIPConfig.delete();
            tunnelTURNConfig.delete();
        }

        // The previous call object is freed and the new one is bound to the account just created.
        if (m_call != null) {
            m_call.delete();
        }

        m_call = new MyCall(m_account);

        try {
            // Without an outbound proxy the destination URI itself is rewritten to the local SIP
            // forward port with the same regex; with a proxy, the proxy list was already rewritten
            // and the destination stays as given.
            if (tunnelCall && m_connectData.getOutboundProxyAddress().equals("")) {
                String forwardAddress = m_connectData.getDestinationAddress()
                        .replaceFirst("[^:@]+(:\\d+)?;", "127.0.0.1:" + m_sipForwardPort + ";");
                m_call.makeCall(forwardAddress, m_param, true);
            } else {
                m_call.makeCall(m_connectData.getDestinationAddress(), m_param, false);
            }
            // Connecting is published only once makeCall has returned without an exception.
            setCallEvent(CallEvent.State.Connecting, CallEvent.Error.NoError);
        } catch (Exception e) {
            Log.e(TAG, e.toString());

            // A pending fallback is consumed before the recursive tunneled attempt, so recursion
            // goes at most one level; without it the listener gets CallFailure.
            if (m_tunnelCallOnDisconnect) {
                m_tunnelCallOnDisconnect = false;
                makeCall(true);
            } else {
                setCallEvent(CallEvent.State.Disconnected, CallEvent.Error.CallFailure);
            }
        }
    }

    /**
     * Sends the digits as soon as the executor reaches the task.
     */
    void dialDtmf(String str) {
        dialDtmf(str, 0L);
    }

    /**
     * Runs after the given number of seconds and sends only if the call is Connected at that
     * moment; otherwise the digits are dropped.
     */
    private void dialDtmf(final String str, long time) {
        m_executor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (m_callLock) {
                    if (m_callState == CallEvent.State.Connected) {
                        try {
                            m_call.dialDtmf(str);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }
        }, time, TimeUnit.SECONDS);
    }

    /**
     * Publishes OnHold only after setHold returns without an exception; this runs outside
     * m_callLock.
     */
    void holdCall() {
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                CallOpParam param = new CallOpParam(true);

                try {
                    m_call.setHold(param);
                    setCallEvent(CallEvent.State.OnHold, CallEvent.Error.NoError);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    /**
     * Re-invites with option flag 1 and publishes Connected once reinvite returns; failures are
     * logged and the state is left as it was.
     */
    void unHoldCall() {
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                CallOpParam param = new CallOpParam(true);
                param.getOpt().setFlag(1);

                try {
                    m_call.reinvite(param);
                    setCallEvent(CallEvent.State.Connected, CallEvent.Error.NoError);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        hangupCall();

        // Queued behind the hangup, so the endpoint goes only after the call has ended.
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    m_endpoint.libDestroy();
                    m_endpoint.delete();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });

        // Receivers, sensor and phone listeners are removed at once, while the queued hangup and
        // library teardown finish on the worker thread.
        unregisterReceiver(connectivityReceiver);

        if (m_proximitySensor) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Restores the audio mode even when no call ever connected.
        am.setMode(m_currentMode);

        if (mWakeLock.isHeld())
            mWakeLock.release();

        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null && m_holdDuringIncomingCall) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // The queued work still runs, then the worker thread ends.
        m_executor.shutdown();
        super.onDestroy();
    }

    /**
     * Stops the service when the app's task is removed, which runs onDestroy and ends any call.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    /**
     * Reports Connecting while a tunneled retry is pending, so setCallEvent keeps audio mode and
     * foreground status between the failed direct attempt and the retry.
     */
    private CallEvent.State getCurrentCallState() {
        if (m_callState == CallEvent.State.Disconnected && m_tunnelCallOnDisconnect) {
            return CallEvent.State.Connecting;
        } else {
            return m_callState;
        }
    }

    /**
     * The listener receives the raw state, so it sees Disconnected between attempts even while a
     * retry is pending. Effective Connected switches to communication audio and foreground
     * notification 1, with an empty Notification when none was given; effective Disconnected
     * restores audio mode and removes the notification. Connecting, Disconnecting and OnHold
     * change neither.
     */
    private void setCallEvent(CallEvent.State callState, CallEvent.Error callError) {
        m_callState = callState;
        m_callError = callError;

        if (m_listener != null) {
            m_listener.onPjsipCallEventChanged(m_callState, m_callError);
        }

        if (getCurrentCallState() == CallEvent.State.Connected) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);

            if (m_connectData.getNotification() == null) {
                startForeground(1, new Notification());
            } else {
                startForeground(1, m_connectData.getNotification());
            }
        } else
        if (getCurrentCallState() == CallEvent.State.Disconnected) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setMode(m_currentMode);

            stopForeground(true);
        }
    }

    /**
     * Gives bound clients direct access to the service instance in the same process.
     */
    class PJSIPBinder extends Binder {
        CallManagerService getService() {
            return CallManagerService.this;
        }
    }

    /**
     * A reading of 0 while Connected acquires the wake lock to turn the screen off; a reading
     * equal to the sensor's maximum range releases it; other readings change nothing.
     */
    SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i(TAG, "Accuracy changed " + accuracy);
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            float distance = event.values[0];
            if (distance == 0 && m_callState == CallEvent.State.Connected) {
                if (!mWakeLock.isHeld())
                    mWakeLock.acquire();
            } else if (distance == mProximity.getMaximumRange()) {
                if (mWakeLock.isHeld())
                    mWakeLock.release();
            }
        }
    };

    /**
     * Hangs up when there is no active network at all; hangupCall does nothing if the call is
     * already Disconnected. Any connected network leaves the call alone.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                    if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                        }
                    }
                }
            } else {
                Log.i(TAG, "Hanging up the call due to loss of network");
                hangupCall();
                Log.i(TAG, "No network detected - hence we are disconnecting");
            }
        }
    };

    /**
     * Ringing or off-hook cellular states hold the SIP call and idle unholds it, but only once a
     * call object exists; the current call state is not checked.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (m_call != null) {
                        holdCall();
                    }

                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (m_call != null) {
                        unHoldCall();
                    }

                    break;
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Static, so one listener serves every instance; it is called on whatever thread runs
     * setCallEvent, which may be the executor or a library callback thread.
     */
    static PJSipListener m_listener = null;
    interface PJSipListener {
        void onPjsipCallEventChanged(CallEvent.State callState, CallEvent.Error error);
    }
}
