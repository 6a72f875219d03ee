/*
 * Runs the in-call screen for a conference call: it shows elapsed time, HD/SD and lock icons, and
 * host or guest control buttons, and it turns button presses into DTMF sequences sent through
 * CallManager. DTMF sequences and the timer switch are read from a connect-data JSON string stored
 * in shared preferences. Local audio handling (microphone mute, speakerphone, Bluetooth SCO
 * routing, keypad tones) goes through AudioManager and ToneGenerator. Setup is split between
 * onCreate (views, keypad, timer) and onStart (call listener, Bluetooth receivers, colours, icons,
 * party list lookup). CallManager's Disconnecting and Disconnected events drive the hang-up dialog
 * and close the screen.
 */
package com.galvalor.android.olympushd;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.android.ohdlibrary.CallEvent;
import com.galvalor.android.ohdlibrary.CallManager;
import com.galvalor.android.ohdlibrary.Exceptions.WrongStateException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CallProgressActivity extends AppCompatActivity implements
        PartyListTask.PartyListTaskResult, CallManager.Listener {

    /**
     * Mode string taken from the launching intent's extras. It is compared with the hostMode and
     * guestMode string resources, and in two places with the literal "HostMode".
     */
    private String m_mode;
    /**
     * Host or guest button row chosen by decideButtonsView. It starts INVISIBLE and is shown or
     * hidden by the arrow button.
     */
    private View m_buttonsView;
    /**
     * Parsed connect data holding DTMF sequences and options. It stays null when the stored string
     * is missing or unparsable, and then getValueForProperty returns null for every key.
     */
    private JSONObject m_connectData;
    //default options are false
    private boolean m_muteOn = false;
    /**
     * Toggle flags flipped by their buttons. setCustomization reads them to pick icons, so icons
     * match the current state whenever onStart runs again.
     */
    private boolean m_speakerOn = false;
    private boolean m_confMuteOn = false;
    private boolean m_recordOn = false;
    //variable to hold elapsed time and the state of timer visibility
    private int m_elapsedTime;
    /**
     * True unless connect data sets the duration timer to "false". It is passed on to the party
     * list screen with the elapsed seconds.
     */
    private boolean m_canShowTimer;
    /**
     * Ticks once a second from onCreate until onDestroy cancels it.
     */
    private Timer m_timer;
    /**
     * Bound to the main looper. Runnables that touch views or show toasts are posted here from
     * onStart, switchToBTDevice and onCallEventChanged.
     */
    private Handler m_mainHandler;
    // For getting the provider's customization data
    private ProviderData m_providerData;
    // Progress dialog while disconnecting
    private ProgressDialog m_progressDialog;

    //Plays DTMF tones corresponding to keypad when a keypad button is pressed
    private ToneGenerator m_toneGenerator;

    //constants
    private final String TAG = "CallProgressActivity";
    /**
     * Keys looked up in the connect-data JSON through getValueForProperty. Each value is the DTMF
     * string to send, except DURATIONTIMER, whose value "false" hides the timer.
     */
    private final String CONFERENCEMUTE = "conferenceMute";
    private final String CONFERENCEUNMUTE = "conferenceUnmute";
    private final String PUBLICROLLCALL = "publicRollCall";
    private final String RECORDCONFERENCE = "recordConference";
    private final String SIGNALOPERATOR = "signalOperator";
    private final String DURATIONTIMER = "durationTimer";
    /**
     * Shared-preferences key under which the connect-data JSON string is stored.
     */
    private final String CONNECT_DATA = "connectData";
    private final String SONEXIS = "sonexisconfmgr";

    /**
     * Assigned in onStart before any Bluetooth routing call, because switchToBTDevice,
     * switchFromBTDevice and the speaker toggle all dereference it.
     */
    private AudioManager m_audioManager = null;

    /**
     * onCreate
     *
     * Called when call progress becomes part of view hierarchy
     *
     * @param savedInstanceState  Framework-supplied Bundle
     *
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        m_providerData = new ProviderData(this);
        setContentView(R.layout.activity_callprogress);

		// Expects the launching intent to carry extras with a mode entry; decideButtonsView,
		// btnKeypadClicked and onStart all compare this value.
		m_mode = getIntent().getExtras().getString(getResources().getString(R.string.mode));

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The tone volume is the DTMF stream volume sampled once here. Later volume changes do not
        // affect this generator.
        m_toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, audioManager.getStreamVolume(AudioManager.STREAM_DTMF));
        String jsonConnectData = getApplicationContext()
                .getSharedPreferences(getResources().getString(R.string.ProviderUserData), Context.MODE_PRIVATE)
                .getString(CONNECT_DATA, null);

        // A missing preference or malformed JSON ends up in the catch, leaving m_connectData null.
        // Every configured DTMF action then sends nothing.
        try {
            m_connectData = new JSONObject(jsonConnectData);
        } catch (JSONException | NullPointerException e) {
        }

        // Order matters: decideButtonsView needs m_mode, setupKeypad needs m_providerData for the
        // key colour, and startTimer reads the timer option from m_connectData.
        decideButtonsView();
        setupKeypad();
        startTimer();

        // Created after startTimer, which is fine because the timer posts through m_timerHandler,
        // not this handler. It must exist before onStart posts to it.
        m_mainHandler = new Handler(getMainLooper());
    }

    /**
     *
     * Called when call progress becomes visible to user
     *
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Registers this activity for call state changes, which arrive in onCallEventChanged.
        CallManager.setListener(this);       
        try {
            // The SD icon is posted rather than set directly. onStart runs on the main thread, so
            // the posted Runnable runs only after setCustomization below has set the HD icon, and
            // the SD icon ends up on screen.
            if (CallManager.getCallQuality() == CallManager.Quality.SD) {
                m_mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView imageHDSD = (ImageView) findViewById(R.id.image_HDSD);
                        Drawable drawableImageSD = ContextCompat.getDrawable(getApplicationContext(), R.drawable.iconsd);
                        imageHDSD.setImageResource(R.drawable.iconsd);
                        drawableImageSD.setColorFilter(m_providerData.getInactiveColor(), PorterDuff.Mode.SRC_IN);
                        imageHDSD.setImageDrawable(drawableImageSD);
                    }
                });
            }
        } catch (WrongStateException e) {
            Log.e(TAG,e.toString());
        }
        // Must be set before the next two calls, since both reach switchToBTDevice through
        // m_audioManager.
        m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Receivers are registered on every onStart and unregistered in onStop, keeping the two
        // calls paired.
        setupBroadcastReceiversForBT();
        switchToBTDevice();
        setCustomization();
        // Runs after setCustomization so that the unlock icon replaces the lock icon
        // setCustomization just installed.
        loadHDIconAndLockImage();

        // The party list lookup starts only for "HostMode" with a non-empty server address.
        // Otherwise the party list button is hidden; on success savePartyListSuccess makes it
        // visible.
        if (m_mode.equals("HostMode") && m_providerData.getContexWebServerAddress() != null &&
                !m_providerData.getContexWebServerAddress().isEmpty() ) {
            initiateContexWebSession();
        } else {
            findViewById(R.id.btn_partyList).setVisibility(View.INVISIBLE);
        }
    }

    /**
     *
     * Check if the mode is Host or Guest and set View
     *
     */
    private void decideButtonsView() {
        // Host mode uses the host button row and any other mode value falls back to the guest row.
        // Either row starts INVISIBLE until the arrow is pressed.
        if (m_mode.equals(getResources().getString(R.string.hostMode))) {
            m_buttonsView = findViewById(R.id.LinearViewHostButtons);
            if("olympushd".equals(SONEXIS)) {
                findViewById(R.id.btn_signaloperator_host).setVisibility(View.GONE);
            }
        } else {
            m_buttonsView = findViewById(R.id.LinearViewGuestButtons);
            if("olympushd".equals(SONEXIS)){
                FloatingActionButton btnArrow = (FloatingActionButton) findViewById(R.id.btn_arrow);
                btnArrow.setVisibility(View.INVISIBLE);
            }
        }

        m_buttonsView.setVisibility(View.INVISIBLE);
    }

    /**
     *
     * Check verify server status to load the lock icon
     *
     */
    private void loadHDIconAndLockImage() {
        // When the connect data reports no server verification, the lock icon is swapped for an
        // unlock icon tinted with the inactive colour.
        boolean verifyServer = CallManager.getConnectData().getVerifyServer();
        if (!verifyServer) {
            ImageView lockImage = (ImageView) findViewById(R.id.image_lock);
            Drawable drawableImageUnlock = ContextCompat.getDrawable(getApplicationContext(), R.drawable.unlock);
            lockImage.setImageResource(R.drawable.unlock);
            drawableImageUnlock.setColorFilter(m_providerData.getInactiveColor(), PorterDuff.Mode.SRC_IN);
            lockImage.setImageDrawable(drawableImageUnlock);
        }
    }


    /**
     *
     * Called on press of the arrow icon
     *
     * @param view Interacted view
     *
     */
	public void btnArrowClicked (View view) {

        FloatingActionButton btnArrow = (FloatingActionButton) view;

        // Only VISIBLE and INVISIBLE are toggled. While the keypad is open the row is GONE, so
        // neither branch matches and nothing changes.
        if (m_buttonsView.getVisibility() == View.VISIBLE) {
            m_buttonsView.setVisibility(View.INVISIBLE);
            btnArrow.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.arrowdown));
        } else if (m_buttonsView.getVisibility() == View.INVISIBLE) {
            m_buttonsView.setVisibility(View.VISIBLE);
            btnArrow.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.arrowup));
        }

    }

    /**
     *
     * Called on mute button press
     *
     * @param v Interacted view
     *
     */
    public void btnMuteClicked(View v) {

        Button muteBtn = (Button) findViewById(R.id.btn_mute);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The button shows the action it will take next. While muted it shows the unmute icon and
        // text, and the device microphone mute is set to match the flag before the flag flips.
        if (m_muteOn) {

            muteBtn.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.mute), null, null);
            muteBtn.setText(getResources().getString(R.string.mute));

            audioManager.setMicrophoneMute(false);

        } else {

            muteBtn.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.unmute), null, null);
            muteBtn.setText(getResources().getString(R.string.unmute));

            audioManager.setMicrophoneMute(true);

        }

        m_muteOn = !m_muteOn;

    }

    /**
     *
     * Called on keypad button press
     *
     * @param v Interacted view
     *
     */
    public void btnKeypadClicked(View v) {

        View keypadView = findViewById(R.id.keypadLayout);
        View linearView01 = findViewById(R.id.LinearView01);
        // Defaults to the host row and switches to the guest row only when the mode equals the
        // guestMode resource.
        View buttonsView = findViewById(R.id.LinearViewHostButtons);

        if (m_mode.equals(getResources().getString(R.string.guestMode))) {
            buttonsView = findViewById(R.id.LinearViewGuestButtons);
        }

        FloatingActionButton btnArrow = (FloatingActionButton) findViewById(R.id.btn_arrow);
        TextView textView = (TextView) findViewById(R.id.textView_keypad);

        // Opening the keypad hides the main panel, the button row and the arrow with GONE, and
        // clears the typed digits. keypadDownArrowClicked restores them.
        keypadView.setVisibility(View.VISIBLE);
        linearView01.setVisibility(View.GONE);
        buttonsView.setVisibility(View.GONE);
        btnArrow.setVisibility(View.GONE);
        textView.setText(null);
    }

    /**
     * @param v Interacted view
     * Called on speaker button press
     *
     */
    public void btnSpeakerClicked(View v) {
       
	    Button speakerBtn = (Button) findViewById(R.id.btn_speaker);

        // Turning the speaker off also tries to route audio back to a connected Bluetooth device.
        // Turning it on leaves Bluetooth routing untouched.
        if (m_speakerOn) {

            speakerBtn.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.speaker), null, null);

            m_audioManager.setSpeakerphoneOn(false);
            switchToBTDevice();

        } else {

            speakerBtn.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.speakerselect), null, null);

            m_audioManager.setSpeakerphoneOn(true);

        }

        m_speakerOn = !m_speakerOn;

    }

    /**
     *
     * Called on conference mute button press
     *
     * @param v Interacted view
     *
     */
    public void btnConfMuteClicked(View v) {
        
	    Button confMuteBtn = (Button) findViewById(R.id.btn_confmute);

        // Each direction sends its own configured sequence. If that key is missing, dialDTMF sends
        // nothing, but the label and flag still flip.
        if (m_confMuteOn) {

            confMuteBtn.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.mute), null, null);
            confMuteBtn.setText(getResources().getString(R.string.conference_mute));
            dialDTMF(getValueForProperty(CONFERENCEUNMUTE));

        } else {

            confMuteBtn.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.unmute), null, null);
            confMuteBtn.setText(getResources().getString(R.string.conference_unmute));
            dialDTMF(getValueForProperty(CONFERENCEMUTE));
        }

        m_confMuteOn = !m_confMuteOn;
    }

    /**
     *
     * Called on roll call button press
     *
     * @param v Interacted view
     *
     */
    public void btnRollCallClicked(View v) {
        dialDTMF(getValueForProperty(PUBLICROLLCALL));
    }

    /**
     *
     * Called on record button press
     *
     * @param v Interacted view
     *
     */
    public void btnRecordClicked(View v) {
        
	    Button recordBtn = (Button) findViewById(R.id.btn_record);

        // Starting and stopping send the same recordConference sequence. Only the label, icon and
        // flag differ between the two states.
        if (m_recordOn) {

            recordBtn.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.record), null, null);
            recordBtn.setText(getResources().getString(R.string.record));

        } else {
            Drawable drawableBtnStop = ContextCompat.getDrawable(getApplicationContext(), R.drawable.stoprecord);
            drawableBtnStop.setColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_IN);
            recordBtn.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.stoprecord), null, null);
            recordBtn.setText(getResources().getString(R.string.stop));

        }

        // The flag flips before the sequence is sent, so the button state changes even when no
        // sequence is configured.
        m_recordOn = !m_recordOn;
        dialDTMF(getValueForProperty(RECORDCONFERENCE));
    }

    /**
     *
     * Called on signal operator button press
     *
     * @param v Interacted view
     *
     */
    public void btnSignalOperatorHostClicked(View v) {
        signalOperator();
    }

    /**
     *
     * Called on signal operator button press
     *
     * @param v Interacted view
     *
     */
    public void btnSignalOperatorGuestClicked(View v) {
        signalOperator();
    }

    /**
     *
     * Method to dial dtmf to signal operator
     *
     */
    private void signalOperator() {
        // Host and guest signal-operator buttons both end here and send the same configured
        // sequence.
        dialDTMF(getValueForProperty(SIGNALOPERATOR));
    }

    /**
     *
     * Called on hang up call button press
     *
     * @param view Interacted view
     *
     */
	public void btnDisconnectClicked(View view) {
        try {
            // Only requests the hang-up. The progress dialog and closing the screen happen later
            // through onCallEventChanged.
            CallManager.hangupCall();
        } catch (WrongStateException e) {
            Log.e(TAG,e.toString());

        }
	}

    /**
     *
     * Called on party list button press
     *
     * @param view Interacted view
     *
     */
    public void btnPartyListClicked(View view) {

        Intent intent = new Intent(this, PartyListActivity.class);

        // Hands the current elapsed seconds and timer visibility to the party list screen, along
        // with the server address and host code it needs for its own lookup.
        intent.putExtra("timer", m_elapsedTime);
        intent.putExtra("canShowTimer", m_canShowTimer);
        intent.putExtra("domain", m_providerData.getContexWebServerAddress());
        intent.putExtra("hostPasscode", CallManager.getConnectData().getHostCode());

        startActivity(intent);
    }

    /**
     *
     * Start Contexweb process to retrieve Party list
     *
     */
    private void initiateContexWebSession() {

        InputStream cwCertificate = null;
        try {
            // Reads the certificate from the app's private files directory. If the file is absent,
            // the error is logged and a null stream is passed to the task.
            cwCertificate = new FileInputStream(getFileStreamPath("contexwebcertificate.cer").getPath());
        } catch (FileNotFoundException e) {
            Log.e(TAG,e.toString());
        }

        PartyListTask partyListTask = new PartyListTask(getApplicationContext(), this, cwCertificate);
        // Runs asynchronously with the server address and host code. The outcome comes back
        // through savePartyListSuccess or savePartyListFailure.
        partyListTask.execute(m_providerData.getContexWebServerAddress(), CallManager.getConnectData().getHostCode());

    }

    /**
     *
     * If successful unhide party list button in call progress
     *
     * @param partyList List of party objects
     *
     */
    @Override
    public void savePartyListSuccess(ArrayList<Party> partyList) {
        // The party list button becomes visible only after a successful fetch; the fetched list
        // itself is not used here.
        findViewById(R.id.btn_partyList).setVisibility(View.VISIBLE);
    }

    /**
     *
     * If something goes wrong do nothing in UI
     *
     */
    @Override
    public void savePartyListFailure(Exception e) { }

    /**
     *
     * Nothing to do in onPreExecute in callProgress activity
     *
     */
    @Override
    public void onPreExecute() { }

    /**
     *
     * Start timer at when the conference begins and
     * show updated elapsed time after every 1 second
     *
     */
    protected void startTimer() {

        // Only the exact string "false" hides the timer. A missing key, or no connect data at all,
        // yields null and the timer is shown.
        if ("false".equals(getValueForProperty(DURATIONTIMER))) {
            m_canShowTimer = false;
            findViewById(R.id.textView_timer).setVisibility(View.INVISIBLE);
        } else {
            m_canShowTimer = true;
        }

        m_timer = new Timer();
        // There is no initial delay, so the first tick comes at once and the display starts at
        // 00:00:01, then advances once a second. The counter lives in the task, and the task keeps
        // counting even when the timer view is hidden, until onDestroy cancels it.
        m_timer.scheduleAtFixedRate(new TimerTask() {
            int elapsedTime = 0;
            @Override
            public void run() {
                ++elapsedTime;
                m_timerHandler.obtainMessage(elapsedTime).sendToTarget();
            }
        }, 0, 1000);

    }

    /**
    *
    * Handler to update UI/call seconds timer every second
    *
    */
    public Handler m_timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // msg.what carries the elapsed seconds and is also stored for the party list intent.
            // Example: 3725 gives minutes 62 and hours 1, then seconds 5 and minutes 2, shown as
            // "01:02:05". Hours are not wrapped, so 100 hours shows "100".
            Integer seconds = m_elapsedTime = msg.what, minutes, hours;

            minutes = seconds/60;
            hours = minutes/60;
            seconds %= 60;
            minutes %= 60;

            String strseconds = seconds.toString();
            String strminutes = minutes.toString();
            String strhours = hours.toString();

            if (seconds < 10) {
                strseconds = "0" + seconds;
            }

            if (minutes < 10) {
                strminutes = "0" + minutes;
            }

            if (hours < 10) {
                strhours = "0" + hours;
            }

            TextView textView = (TextView) findViewById(R.id.textView_timer);
            textView.setText(strhours + ":" + strminutes + ":" + strseconds);

        }
    };

    /**
     *
     * Setup onTouch events for specific keypad buttons
     *
     */
    private void setupKeypad() {
        // The key colour is captured once. Releasing a key restores this colour after the black
        // pressed background.
        final int keypadColor = m_providerData.getSecondaryColor();

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean stateConsumed = true;

                // A key sends its digit on touch down, not on release. Up restores the colour, and
                // any other action returns false so the event is not consumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundColor(Color.parseColor("#000000"));

                    switch (view.getId()) {
                        case R.id.keypad1:
                            handleKeyPress("1");
                            break;
                        case R.id.keypad2:
                            handleKeyPress("2");
                            break;
                        case R.id.keypad3:
                            handleKeyPress("3");
                            break;
                        case R.id.keypad4:
                            handleKeyPress("4");
                            break;
                        case R.id.keypad5:
                            handleKeyPress("5");
                            break;
                        case R.id.keypad6:
                            handleKeyPress("6");
                            break;
                        case R.id.keypad7:
                            handleKeyPress("7");
                            break;
                        case R.id.keypad8:
                            handleKeyPress("8");
                            break;
                        case R.id.keypad9:
                            handleKeyPress("9");
                            break;
                        case R.id.keypadStar:
                            handleKeyPress("*");
                            break;
                        case R.id.keypad0:
                            handleKeyPress("0");
                            break;
                        case R.id.keypadPound:
                            handleKeyPress("#");
                            break;
                        default:
                            break;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setBackgroundColor(keypadColor);
                } else {
                    stateConsumed = false;
                }
                return stateConsumed;
            }
        };

        findViewById(R.id.keypad0).setOnTouchListener(onTouchListener);
        findViewById(R.id.keypad1).setOnTouchListener(onTouchListener);
        findViewById(R.id.keypad2).setOnTouchListener(onTouchListener);
        findViewById(R.id.keypad3).setOnTouchListener(onTouchListener);
        findViewById(R.id.keypad4).setOnTouchListener(onTouchListener);
        findViewById(R.id.keypad5).setOnTouchListener(onTouchListener);
        findViewById(R.id.keypad6).setOnTouchListener(onTouchListener);
        findViewById(R.id.keypad7).setOnTouchListener(onTouchListener);
        findViewById(R.id.keypad8).setOnTouchListener(onTouchListener);
        findViewById(R.id.keypad9).setOnTouchListener(onTouchListener);
        findViewById(R.id.keypadStar).setOnTouchListener(onTouchListener);
        findViewById(R.id.keypadPound).setOnTouchListener(onTouchListener);

    }

    /**
     *
     * Helper method to handle keypad presses
     *
     * @param key Keypad button pressed
     *
     */
    private void handleKeyPress(String key) {
        // Each key press does three things in order: it sends the digit into the call, plays the
        // local tone, and appends the digit to the keypad display.
        dialDTMF(key);
        playDTMFTone(key);

        TextView textView = (TextView) findViewById(R.id.textView_keypad);
        CharSequence stringToSet = textView.getText();
        stringToSet = stringToSet + key;
        textView.setText(stringToSet);

    }

    /**
     *
     * Send DTMF tone for the button pressed
     *
     * @param key key pressed
     *
     */
    private void dialDTMF(String key) {

        // A null key, which is what a missing connect-data entry produces, is skipped. A wrong
        // call state is logged instead of thrown.
        if (key != null) {
            try {
                CallManager.dialDTMF(key);
            } catch (WrongStateException e) {
                Log.e(TAG,e.toString());
            }
        }

    }


    /**
     *
     * Plays DTMF audio tone for the button pressed
     *
     * @param key key pressed
     *
     */
    private void playDTMFTone(String key) {

        // The key must be exactly one character. Digits use their numeric value directly as the
        // tone, because ToneGenerator's TONE_DTMF_0 to TONE_DTMF_9 are 0 to 9. "*" and "#" map to
        // TONE_DTMF_S and TONE_DTMF_P, and each tone lasts 200 ms.
        Pattern pattern_numbers = Pattern.compile("[0-9]");
        Pattern pattern_characters = Pattern.compile("[\\*#]");
        Matcher matcher = pattern_numbers.matcher(key);
        boolean digitFound = matcher.matches();
        Matcher matcher_characters = pattern_characters.matcher(key);
        boolean characterFound = matcher_characters.matches();

        if (digitFound) {
            int keyVal = Integer.parseInt(key);
            if(keyVal >=0 && keyVal <= 9){
                m_toneGenerator.startTone(keyVal, 200);
            }

        } else if (characterFound){

            if (key.equals("*")) {
                m_toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 200);
            } else {
                m_toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 200);
            }
        }

    }

    /**
     *
     * Method to add functionality to keypad down arrow
     *
     * @param view View on which keypad down arrow is pressed
     */
    public void keypadDownArrowClicked(View view) {

        View keypadView = findViewById(R.id.keypadLayout);
        View linearView01 = findViewById(R.id.LinearView01);
        View buttonsView = findViewById(R.id.LinearViewGuestButtons);

        // Chooses the row to restore, reversing btnKeypadClicked. Here host mode is the exception
        // and guest is the default.
        if (m_mode.equals(getResources().getString(R.string.hostMode))) {
            buttonsView = findViewById(R.id.LinearViewHostButtons);
        }

        FloatingActionButton btnArrow = (FloatingActionButton) findViewById(R.id.btn_arrow);

        keypadView.setVisibility(View.GONE);
        linearView01.setVisibility(View.VISIBLE);
        if ("olympushd".equals(SONEXIS) && !m_mode.equals("HostMode")) {
            buttonsView.setVisibility(View.INVISIBLE);
            btnArrow.setVisibility(View.INVISIBLE);
        } else {
            buttonsView.setVisibility(View.VISIBLE);
            btnArrow.setVisibility(View.VISIBLE);
        }

    }

    /*
    get the values of specified property from the stored connect data JSON
    @param    property    The string property for which we need value
    @return   DTMF        String with DTMF to send
     */
    private String getValueForProperty(String property) {
        // Returns null when there is no connect data or the key is absent; the JSONException for a
        // missing key is only logged.
        String DTMF = null;

        if (m_connectData != null) {
            try {
                DTMF = m_connectData.getString(property);
            } catch (JSONException e) {
                Log.e(TAG,e.toString());
            }
        }

        return DTMF;
    }

    /**
     *
     * Called when back button is pressed
     *
     */
    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing this activity, so the call
        // screen stays alive.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     *
     * Switches audio routing to bluetooth
     *
     */
    private void switchToBTDevice() {
        MyApplication myApplication = (MyApplication)getApplicationContext();
        // Routing to SCO happens only if A2DP or SCO audio is already on; otherwise nothing
        // changes. The connected flag is shared through the application object.
        boolean isBTDeviceConnected = m_audioManager.isBluetoothA2dpOn()
                || m_audioManager.isBluetoothScoOn();

        if(isBTDeviceConnected){
            m_audioManager.startBluetoothSco();
            m_audioManager.setBluetoothScoOn(true);
            myApplication.setBluetoothDeviceConnected(true);
            // The toast is posted through the main handler because this method is also reached
            // from onStart and the Bluetooth receiver.
            m_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Using Bluetooth device", Toast.LENGTH_SHORT).show();
                }
            });

            Log.i(TAG, "Switching audio output to BT ");
        }
    }

    /**
     *
     * Switches audio routing from bluetooth device
     *
     */
    private void switchFromBTDevice() {
        MyApplication myApplication = (MyApplication)getApplicationContext();
        // Undoes switchToBTDevice under the same condition. onDestroy calls it to restore audio
        // routing.
        boolean isBTDeviceConnected = m_audioManager.isBluetoothA2dpOn()
                || m_audioManager.isBluetoothScoOn();

        if(isBTDeviceConnected){

            m_audioManager.stopBluetoothSco();
            m_audioManager.setBluetoothScoOn(false);
            myApplication.setBluetoothDeviceConnected(false);
            Log.i(TAG, "Switching audio output from BT ");
        }
    }

    /**
     *
     * Register broadcast receivers to listen to bluetooth changes
     *
     */
    private void setupBroadcastReceiversForBT() {

        IntentFilter connectReceiver = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        // The disconnect-requested action reaches the receiver but matches none of its branches,
        // so it is ignored.
        IntentFilter disconnectReceiver = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter disconnectCompleteReceiver = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        registerReceiver(m_bluetoothReceiver, connectReceiver);
        registerReceiver(m_bluetoothReceiver, disconnectReceiver);
        registerReceiver(m_bluetoothReceiver, disconnectCompleteReceiver);

    }

    /**
     *
     * Listens to bluetooth device connect and disconnect states
     *
     */
    private final BroadcastReceiver m_bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //Device Found Do Nothing
            }else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
                // when device connects
                MyApplication myApplication = (MyApplication)getApplicationContext();
                // A connection sets the application flag first. switchToBTDevice then checks the
                // audio manager's A2DP and SCO state again before routing.
                myApplication.setBluetoothDeviceConnected(true);
                switchToBTDevice();
                Log.i(TAG , "CallProgressActivity- BT device connected");
            }else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
                //When device dis connects
                MyApplication myApplication = (MyApplication)getApplicationContext();
                myApplication.setBluetoothDeviceConnected(false);
                switchFromBTDevice();
                Log.i(TAG , "CallProgressActivity - BT device disconnected");
            }

        }
    };

    /**
     *
     * Show progress dialog while hanging up the call
     *
     */
    private void showProgressDialog() {
        m_progressDialog = new ProgressDialog(this);
        m_progressDialog.setTitle(getResources().getString(R.string.hanging_up));
        m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be dismissed by the user and is shown only if the activity is not
        // already finishing. hideProgressDialog closes it.
        m_progressDialog.setCancelable(false);
        if (!isFinishing()) {
            m_progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        // m_progressDialog is null when Disconnected arrives without a prior Disconnecting event.
        if (m_progressDialog != null) {
            m_progressDialog.cancel();
        }
    }

    /**
     * Called when the activity is no longer visible to user
     *
     */
    @Override
    protected void onStop() {
        // Paired with the registration done in onStart.
        unregisterReceiver(m_bluetoothReceiver);
        super.onStop();
    }


    /**
     *
     * Function to called when activity is terminated
     *
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
        //restore audio
        switchFromBTDevice();
        m_toneGenerator.release();
        m_timer.cancel();
	}

    /**
     *
     * Method will set the colors, images and texts defined by provider.
     * For that we have created object of ProviderData.
     *
     */
    private void setCustomization() {

        // Applies the provider colours to the window, status bar (Lollipop and later), panels,
        // icons, buttons and keypad. Icon choice follows the toggle flags, so running this again
        // from onStart keeps the icons consistent with the current state.
        this.getWindow().getDecorView().setBackgroundColor(m_providerData.getBackgroundColor());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.getWindow().setStatusBarColor(m_providerData.getStatusBarColor());
        }

        //Set Primary Colors
        View linearView01 = this.findViewById(R.id.LinearView01);
        linearView01.setBackgroundColor(m_providerData.getPrimaryColor());

        View linearViewHostButtons = this.findViewById(R.id.LinearViewHostButtons);
        linearViewHostButtons.setBackgroundColor(m_providerData.getPrimaryColor());

        View linearViewGuestButtons = this.findViewById(R.id.LinearViewGuestButtons);
        linearViewGuestButtons.setBackgroundColor(m_providerData.getPrimaryColor());

        //Set the lock icon
        ImageView imageLockUnlock = (ImageView) this.findViewById(R.id.image_lock);

        Drawable drawableImageLock = ContextCompat.getDrawable(getApplicationContext(), R.drawable.lock);
        imageLockUnlock.setImageDrawable(drawableImageLock);
        drawableImageLock.setColorFilter(m_providerData.getActiveColor(), PorterDuff.Mode.SRC_IN);

        Drawable drawableImageUnlock = ContextCompat.getDrawable(getApplicationContext(), R.drawable.unlock);
        drawableImageUnlock.setColorFilter(m_providerData.getInactiveColor(), PorterDuff.Mode.SRC_IN);

        //Set HD/SD images
        ImageView imageHDSD = (ImageView) this.findViewById(R.id.image_HDSD);
        Drawable drawableImageHD = ContextCompat.getDrawable(getApplicationContext(), R.drawable.iconhd);
        imageHDSD.setImageDrawable(drawableImageHD);
        drawableImageHD.setColorFilter(m_providerData.getActiveColor(), PorterDuff.Mode.SRC_IN);

        Drawable drawableImageSD = ContextCompat.getDrawable(getApplicationContext(), R.drawable.iconsd);
        drawableImageSD.setColorFilter(m_providerData.getInactiveColor(), PorterDuff.Mode.SRC_IN);

        //Set timer colors
        TextView timerView = (TextView) this.findViewById(R.id.textView_timer);
        timerView.setTextColor(m_providerData.getInactiveColor());

        //Set Mute Button colors
        Button btnMute = (Button) this.findViewById(R.id.btn_mute);
        btnMute.setTextColor(m_providerData.getBtnTextColor());
        Drawable drawableBtnMute = ContextCompat.getDrawable(getApplicationContext(), R.drawable.mute);
        drawableBtnMute.setColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_IN);
        // Chooses the icon that matches the current mute flag, as btnMuteClicked does.
        if (m_muteOn) {
            btnMute.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.unmute), null, null);
        } else {
            btnMute.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.mute), null, null);
        }

        Drawable drawableBtnUnmute = ContextCompat.getDrawable(getApplicationContext(), R.drawable.unmute);
        drawableBtnUnmute.setColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_IN);

        //Set Keypad Button colors
        Button btnKeypad = (Button) this.findViewById(R.id.btn_keypad);
        btnKeypad.setTextColor(m_providerData.getBtnTextColor());
        Drawable drawableBtnKeypad = ContextCompat.getDrawable(getApplicationContext(), R.drawable.keypad);
        drawableBtnKeypad.setColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_IN);
        btnKeypad.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.keypad), null, null);

        //Set speaker button colors

        Button btnSpeaker = (Button) this.findViewById(R.id.btn_speaker);
        btnSpeaker.setTextColor(m_providerData.getBtnTextColor());
        Drawable drawableBtnSpeaker = ContextCompat.getDrawable(getApplicationContext(), R.drawable.speaker);
        drawableBtnSpeaker.setColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_IN);
        if (!m_speakerOn) {
            btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.speaker), null, null);
        } else {
            btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.speakerselect), null, null);
        }

        Drawable drawableBtnSpeakerSelect = ContextCompat.getDrawable(getApplicationContext(), R.drawable.speakerselect);
        drawableBtnSpeakerSelect.setColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_IN);

        //Set Arrow button color
        FloatingActionButton btnArrowCircle = (FloatingActionButton) this.findViewById(R.id.btn_arrow);
        btnArrowCircle.setBackgroundTintList(ColorStateList.valueOf(m_providerData.getSecondaryColor()));

        //set Conf. Mute button color
        Button btnConfMute = (Button) this.findViewById(R.id.btn_confmute);
        btnConfMute.setTextColor(m_providerData.getBtnTextColor());
        if (!m_confMuteOn) {
            btnConfMute.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.mute), null, null);
        } else {
            btnConfMute.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.unmute), null, null);
        }

        //Set Roll Call colors
        Button btnRollCall = (Button) this.findViewById(R.id.btn_rollcall);
        btnRollCall.setTextColor(m_providerData.getBtnTextColor());
        Drawable drawableBtnRollCall = ContextCompat.getDrawable(getApplicationContext(), R.drawable.rollcall);
        drawableBtnRollCall.setColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_IN);
        btnRollCall.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.rollcall), null, null);

        //Set record button colors
        Button btnRecord = (Button) this.findViewById(R.id.btn_record);

        btnRecord.setTextColor(m_providerData.getBtnTextColor());
        Drawable drawableBtnRecord = ContextCompat.getDrawable(getApplicationContext(), R.drawable.record);
        drawableBtnRecord.setColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_IN);
        if (!m_recordOn) {
            btnRecord.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.record), null, null);
        } else {
            btnRecord.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.stoprecord), null, null);
        }

        Drawable drawableBtnStop = ContextCompat.getDrawable(getApplicationContext(), R.drawable.stoprecord);
        drawableBtnStop.setColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_IN);

        //Set Signal Operator button color
        Button btnSignalOpG = (Button) this.findViewById(R.id.btn_signaloperator_guest);
        btnSignalOpG.setTextColor(m_providerData.getBtnTextColor());
        Drawable drawableBtnSignalOpG = ContextCompat.getDrawable(getApplicationContext(), R.drawable.signalop);
        drawableBtnSignalOpG.setColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_IN);
        btnSignalOpG.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.signalop), null, null);

        //Set partyList image color
        ImageButton partyListButton = (ImageButton) this.findViewById(R.id.btn_partyList);
        partyListButton.setColorFilter(m_providerData.getInactiveColor());

        //Set Signal Operator button color
        Button btnSignalOpH = (Button) this.findViewById(R.id.btn_signaloperator_host);
        btnSignalOpH.setTextColor(m_providerData.getBtnTextColor());
        Drawable drawableBtnSignalOpH = ContextCompat.getDrawable(getApplicationContext(), R.drawable.signalop);
        drawableBtnSignalOpH.setColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_IN);
        btnSignalOpH.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.signalop), null, null);

        //Set background color for all the keypad digits
        View keypadView0 = findViewById(R.id.keypad0);
        // Keypad keys use the secondary colour; the touch listener in setupKeypad restores this
        // same colour when a key is released.
        keypadView0.setBackgroundColor(m_providerData.getSecondaryColor());

        View keypadView1 = findViewById(R.id.keypad1);
        keypadView1.setBackgroundColor(m_providerData.getSecondaryColor());

        View keypadView2 = findViewById(R.id.keypad2);
        keypadView2.setBackgroundColor(m_providerData.getSecondaryColor());

        View keypadView3 = findViewById(R.id.keypad3);
        keypadView3.setBackgroundColor(m_providerData.getSecondaryColor());

        View keypadView4 = findViewById(R.id.keypad4);
        keypadView4.setBackgroundColor(m_providerData.getSecondaryColor());

        View keypadView5 = findViewById(R.id.keypad5);
        keypadView5.setBackgroundColor(m_providerData.getSecondaryColor());

        View keypadView6 = findViewById(R.id.keypad6);
        keypadView6.setBackgroundColor(m_providerData.getSecondaryColor());

        View keypadView7 = findViewById(R.id.keypad7);
        keypadView7.setBackgroundColor(m_providerData.getSecondaryColor());

        View keypadView8 = findViewById(R.id.keypad8);
        keypadView8.setBackgroundColor(m_providerData.getSecondaryColor());

        View keypadView9 = findViewById(R.id.keypad9);
        keypadView9.setBackgroundColor(m_providerData.getSecondaryColor());

        View keypadViewPound = findViewById(R.id.keypadPound);
        keypadViewPound.setBackgroundColor(m_providerData.getSecondaryColor());

        View keypadViewStar = findViewById(R.id.keypadStar);
        keypadViewStar.setBackgroundColor(m_providerData.getSecondaryColor());

        TextView keypadViewText = (TextView) findViewById(R.id.textView_keypad);
        keypadViewText.setBackgroundColor(m_providerData.getSecondaryColor());
        keypadViewText.setTextColor(m_providerData.getBtnTextColor());

        View keypadLayoutView = findViewById(R.id.keypadContainer);
        keypadLayoutView.setBackgroundColor(m_providerData.getSecondaryColor());

    }

    @Override
    public void onCallEventChanged(CallEvent.State state, CallEvent.Error error) {
        // Disconnecting posts the progress dialog to the main thread. Disconnected cancels it,
        // clears the microphone mute and finishes the activity, and onDestroy then releases audio
        // resources. Other states are ignored.
        if (state.equals(CallEvent.State.Disconnecting)) {
            m_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });

        } else if (state.equals(CallEvent.State.Disconnected)) {
            hideProgressDialog();
            // The microphone mute is device-wide, so it ends with the call.
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setMicrophoneMute(false);
            finish();
        }
    }
}
