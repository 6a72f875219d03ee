/*
 * Shows a twelve-key phone keypad during a call; each key press sends a DTMF digit through
 * CallManager and plays the matching tone locally as feedback. One touch listener is shared by all
 * twelve keys and dispatches on the view id, greying the key while it is held. The ToneGenerator
 * is created in onCreate and released in onDestroy, so tones can only be played between those two
 * calls.
 */
package com.galvalor.android.olympushd;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.galvalor.android.ohdlibrary.CallManager;
import com.galvalor.android.ohdlibrary.Exceptions.WrongStateException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The KeypadActivity provides a keypad that allows the host to transmit DTMF tones during a call
 */
public class KeypadActivity extends AppCompatActivity {

    /**
     * TAG used for logging
     */
    private final String TAG = "KeypadActivity";

    /**
     * Plays every key's tone at the ToneGenerator maximum volume; released in onDestroy
     */
    private ToneGenerator m_toneGenerator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keypad);
        m_toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Orientation is locked to portrait only on configurations whose portrait_only resource is
        // true.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only ACTION_DOWN and ACTION_UP are consumed; for any other action, such as a move or
        // cancel, the listener returns false and the key keeps whatever background it had.
        View.OnTouchListener handleTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean wasInputHandled = false;
                // The key fires on finger-down rather than on release, and the grey highlight is
                // set before dialing, so it shows even when dialing throws.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.parseColor("#dddddd"));
                    switch (v.getId()) {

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
                    }
                    // Set after the switch, so a touch on a view whose id has no case would still
                    // be consumed while sending nothing.
                    wasInputHandled = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Restores the white background on release; the tone is not stopped here
                    // because each tone has a fixed length.
                    v.setBackgroundColor(Color.parseColor("#ffffff"));
                    wasInputHandled = true;
                }

                return wasInputHandled;
            }
        };

        // The same listener instance serves every key; adding a key needs both a line here and a
        // case in the switch above.
        findViewById(R.id.keypad0).setOnTouchListener(handleTouch);
        findViewById(R.id.keypad1).setOnTouchListener(handleTouch);
        findViewById(R.id.keypad2).setOnTouchListener(handleTouch);
        findViewById(R.id.keypad3).setOnTouchListener(handleTouch);
        findViewById(R.id.keypad4).setOnTouchListener(handleTouch);
        findViewById(R.id.keypad5).setOnTouchListener(handleTouch);
        findViewById(R.id.keypad6).setOnTouchListener(handleTouch);
        findViewById(R.id.keypad7).setOnTouchListener(handleTouch);
        findViewById(R.id.keypad8).setOnTouchListener(handleTouch);
        findViewById(R.id.keypad9).setOnTouchListener(handleTouch);
        findViewById(R.id.keypadStar).setOnTouchListener(handleTouch);
        findViewById(R.id.keypadPound).setOnTouchListener(handleTouch);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the tone generator's resources; it is created unconditionally in onCreate, so it
        // is non-null here.
        m_toneGenerator.release();
    }

    /**
     * Performs the necessary actions after a touch event on the keypad is detected
     *
     * @param receivedKey - key that was pressed
     */
    private void handleKeyPress(String receivedKey) {

        // Outside a valid call state dialDTMF throws WrongStateException; it is only logged, and
        // the local tone below still plays, so the host hears feedback even when nothing is sent.
        try {
            CallManager.dialDTMF(receivedKey);
        } catch (WrongStateException error) {
            Log.e(TAG, error.toString());
        }

        playDTMFTone(receivedKey);
    }

    /**
     * Plays the specified DTMF tone as an audible feedback for the host
     *
     * @param keyPressed - DTMF tone to be played
     */
    private void playDTMFTone(String keyPressed) {

        // matches() requires the whole string to match, so only single-character keys qualify: 5
        // matches the digit pattern, while 12 matches neither and is logged as no match.
        Pattern pattern_numbers = Pattern.compile("[0-9]");
        Pattern pattern_characters = Pattern.compile("[\\*#]");
        Matcher m = pattern_numbers.matcher(keyPressed);
        boolean number_matches = m.matches();
        m = pattern_characters.matcher(keyPressed);
        boolean character_matches = m.matches();

        if (number_matches) {
            // The digit is passed directly as the tone type, relying on ToneGenerator's
            // TONE_DTMF_0 to TONE_DTMF_9 constants having the values 0 to 9; e.g. key 7 plays
            // TONE_DTMF_7. Each tone lasts 200 ms.
            int toneNumber = Integer.parseInt(keyPressed);

            if (0 <= toneNumber && toneNumber <= 9) {
                m_toneGenerator.startTone(toneNumber, 200);
            }

        } else if (character_matches) {
            // Star maps to TONE_DTMF_S; the only other string the pattern accepts is #, which maps
            // to TONE_DTMF_P.
            if (keyPressed.equals("*")) {
                m_toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 200);
            } else {
                m_toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 200);
            }

        } else {
            Log.e(TAG, "No DTMF match");
        }
    }
}
