/*
 * Main screen for starting a conference call as host or guest. Each path builds a ConnectData from
 * the JSON stored in private preferences, adding the saved name, company and passcode. It then
 * checks microphone and phone-state permissions, takes audio focus and hands the data to
 * CallManager. CallManager's call events drive a progress dialog and then open the call progress
 * screen, while the hang-up action in an ongoing-call notification reaches CallManager through a
 * token-checked broadcast. On each start the activity reloads provider settings, applies their
 * colors and logo, and sends the saved profile id through RequestTask; on success it registers or
 * unregisters the device with the CAS server depending on whether notifications are enabled.
 * m_connectData must be set by a host or guest path before the permission step places the call,
 * and m_mainHandler moves work from callback threads onto the main thread.
 */
package com.galvalor.android.olympushd;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.android.ohdlibrary.CallEvent;
import com.galvalor.android.ohdlibrary.CallManager;
import com.galvalor.android.ohdlibrary.ConnectData;
import com.galvalor.android.ohdlibrary.Exceptions.BadInputException;
import com.galvalor.android.ohdlibrary.Exceptions.NetworkConnectivityException;
import com.galvalor.android.ohdlibrary.Exceptions.WrongStateException;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four listener interfaces so that drawer clicks, RequestTask results, CASTask results
 * and CallManager call events all arrive in this one activity; the CallManager listener is set
 * again in every onStart.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, RequestTask.RequestTaskResult, CASTask.CASTaskResult, CallManager.Listener {
    private final String TAG = MainActivity.class.getSimpleName();

    /**
     * Recreated in each onStart rather than once in onCreate; the display-name, user-def and
     * unicode flags, the CAS settings and all customization colors are read through it.
     */
    ProviderData m_providerData;

    private int m_callID = -1;
    private AudioManager mAudioManager = null;

    // color final strings
    private final String COLOR_BLUE = "#6dafd5";
    private final String COLOR_LIGHTGREY = "#eeeeee";
    private final String COLOR_DARKGREY = "#cccccc";
    private final String COLOR_WHITE = "#ffffff";

    private final String NAME = "name";
    private final String HOSTPASSCODE = "hostPasscode";
    private final String SONEXISCONFID = "sonexisConfID";
    private final String CONNECT_DATA = "connectData";
    private final String GUESTPASSCODE = "guestPasscode";
    private final String ID = "id";
    private final String SONEXIS = "sonexisconfmgr";
    private final String HANGUP_TOKEN = "hangupToken";

    /**
     * Random for each activity instance. It is put into the hang-up broadcast and checked by
     * m_hangupReceiver, so a HANGUP broadcast without this exact string is ignored.
     */
    private final String m_hangupToken = UUID.randomUUID().toString();

    /**
     * Set to HostMode or GuestMode when a button is clicked and passed on to CallProgressActivity;
     * it keeps the last button pressed even if that attempt was cancelled.
     */
    private String mode;

    Handler m_mainHandler;

    private ProgressDialog m_progressDialog;
    /**
     * True between onResume and onPause; showProgressDialog checks it so no dialog is created
     * while the activity is not in the foreground.
     */
    private boolean isInFront;
    private Notification m_notification;
    /**
     * Holds the stored connect-data JSON, the user's name and the saved host and guest passcodes,
     * all under the key constants above.
     */
    private SharedPreferences m_providerUserData;
    /**
     * The ConnectData built by the last successful host or guest path. audioPermissionCallback
     * reads it, possibly only after a permission prompt has returned, so it must be set before
     * makeCall runs.
     */
    private ConnectData m_connectData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When this is the task root the extras are not read at all. Otherwise a launch whose
        // extras say notificationType activate finishes at once and skips all setup below, leaving
        // m_notification null.
        if(!isTaskRoot() && getIntent().getExtras().getString("notificationType").equals("activate")){
            finish();
        }
        else {

            /* Set up Fabric with Crashlytics. */

            Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

            // The file name comes from a string resource.
            m_providerUserData = getApplicationContext().getSharedPreferences(getResources().getString(R.string.ProviderUserData), Context.MODE_PRIVATE);
            setContentView(R.layout.activity_main);
            /* The package signatures are read but not used. */
            PackageManager pm = getPackageManager();
            try {
                Signature[] signs = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                for (Signature sig : signs) {
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("MainActivity", e.toString());
            }
            // Must follow setContentView, since the toolbar and drawer are looked up by id in the
            // inflated layout and setCustomization later colors them.
            setupToolbar();
            if (getResources().getBoolean(R.bool.portrait_only)) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            MyApplication application = (MyApplication) this.getApplicationContext();
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Bound to the main looper so code running in call-event or task callbacks can post UI
            // work; posted runnables run one after another in posting order.
            m_mainHandler = new Handler(this.getMainLooper());
            /* This is for the ongoing call notification, if user presses the home button */
            Intent callProgressIntent = new Intent(this, CallProgressActivity.class);
            // Request code 1 keeps this PendingIntent apart from the hang-up broadcast below,
            // which uses 0; tapping the notification opens CallProgressActivity.
            PendingIntent notificationIntent = PendingIntent.getActivity(this, 1,
                    callProgressIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Registered only in this branch, which matches the m_notification null check in
            // onDestroy that decides whether to unregister.
            registerReceiver(m_hangupReceiver, new IntentFilter("HANGUP"));
            Intent hangupBroadcast = new Intent("HANGUP");
            // Limiting the broadcast to this package means only receivers inside this app can get
            // it.
            hangupBroadcast.setPackage(getPackageName());
            hangupBroadcast.putExtra(HANGUP_TOKEN, m_hangupToken);
            // With FLAG_UPDATE_CURRENT an existing matching PendingIntent keeps its identity but
            // takes the new extras, so the action sends the token of the most recently created
            // activity.
            PendingIntent hangupIntent = PendingIntent.getBroadcast(this, 0, hangupBroadcast,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.ongoing_call))
                    .setContentIntent(notificationIntent)
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    /* this line is used to disable the vibration in older androids*/
                    .setVibrate(new long[]{0L})
                    .addAction(android.R.drawable.ic_menu_call, getResources().getString(R.string.hang_up), hangupIntent);
            // Built once per activity and attached to every ConnectData built by the host and
            // guest paths below.
            m_notification = builder.build();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Navigation Drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle puts the drawer icon in the toolbar, and syncState matches that icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Opens the provider or about screen for the two known items, closes the drawer for any item,
     * and returns true so the item counts as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_Providers) {
            displayProviderUserActivity();
        } else if (id == R.id.nav_About) {
            displayAboutActivity();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {

        super.onStart();
        m_providerData = new ProviderData(this);
        CallManager.setListener(this);
        // With no connect data saved yet, the provider setup screen opens, but only when this
        // activity is the task root and no call id is held.
        String connectData = this.m_providerUserData.getString(CONNECT_DATA, null);
        if (connectData == null && isTaskRoot() && m_callID == -1) {
            displayProviderUserActivity();
        }
        // Runs even right after the setup screen was opened; with no stored JSON it sends nothing.
        this.updateSavedConnectData();

        // Reset on every start so a new call begins with the speakerphone off and the microphone
        // unmuted.
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.setMicrophoneMute(false);
        // Applied on every start, after ProviderData is recreated, so the screen follows the
        // current provider settings.
        setCustomization();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Shared entry point for the host and guest paths; the call is placed only once both
     * permissions are confirmed, either at once or later from onRequestPermissionsResult.
     */
    public void makeCall() {
        checkForMicPermission();
    }

    public void displayProviderUserActivity() {
        Intent intent = new Intent(this, ProviderUser.class);
        startActivity(intent);
    }

    public void displayAboutActivity() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Asks for lasting focus on the voice-call stream. audioPermissionCallback ignores the
     * returned boolean, so the call goes ahead even when focus is refused.
     */
    private boolean getAudioFocus() {

        int result = mAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * On a permanent loss the listener abandons focus; transient loss and regain change nothing
     * here.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mAudioManager.abandonAudioFocus(afChangeListener);
            }
        }
    };



/* This is for mic permission, and runs the code to make the call */
    private void checkForMicPermission() {
        final int MY_PERMISSIONS_RECORD_AUDIO = 42;
        boolean permissionToRecordAccepted = false;
       boolean permissionToReadState = false;
        /* Checking for permission, if we have it we call audioPermissionCallBack, else we then ask for permission */
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            permissionToRecordAccepted = true;
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            permissionToReadState = true;
        }
        // Only the permissions still missing are requested, e.g. with recording granted and phone
        // state not, the array holds just READ_PHONE_STATE.
        List<String> permissionsArraylist = new ArrayList<String>();
        if (!permissionToRecordAccepted) permissionsArraylist.add(Manifest.permission.RECORD_AUDIO);
        if (!permissionToReadState) permissionsArraylist.add(Manifest.permission.READ_PHONE_STATE);
        String[] permissionArray = permissionsArraylist.toArray(new String[permissionsArraylist.size()]);

        /* If both permissions are granted we move on */
        if (permissionToRecordAccepted && permissionToReadState) {
            audioPermissionCallback();
        } else {
            ActivityCompat.requestPermissions(this, permissionArray,
                    MY_PERMISSIONS_RECORD_AUDIO
            );
        }
    }

    /* This is the mic permission needed to run the code for it, it calls audioPermissionCallback when done */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any single denied entry ends the attempt with the failure toast; the call goes ahead
        // only when no entry in grantResults is a denial.
        for (int gr: grantResults) {
            if (gr == PackageManager.PERMISSION_DENIED) {
                showCallFailedToastMsg();
                return;
            }
        }
        audioPermissionCallback();
    }
    /* This is the callback for the mic permissions, if it's needed, this code needed to run to make the call */
    private void audioPermissionCallback() {
        // Focus is requested before makeCall so the call audio starts with it.
        this.getAudioFocus();
        try {
            // Uses m_connectData from the last host or guest path. Bad input and wrong state are
            // only logged, while a network error also shows the failure toast.
            CallManager.makeCall(getApplicationContext(), m_connectData, this);
        } catch (BadInputException e) {
            Log.e("MainActivity", e.toString());
        } catch (WrongStateException e) {
            Log.e("MainActivity", e.toString());
        } catch (NetworkConnectivityException e) {
            showCallFailedToastMsg();
            Log.e("MainActivity", e.toString());
        }
    }

    /**
     * With a saved host passcode the call data is built at once; without one, the passcode dialog
     * stores the code and builds the data itself.
     */
    public void hostClicked(View v) {
        mode = "HostMode";
        ConnectData connectData;
        String hostPasscode = m_providerUserData.getString(HOSTPASSCODE, null);
        if (hostPasscode != null) {
            String connectDataString = this.m_providerUserData.getString(CONNECT_DATA, null);
            // Any JSONException or BadInputException in this block shows the failure toast and
            // returns before makeCall, leaving m_connectData unchanged.
            try {
                connectData = new ConnectData(connectDataString);
                connectData.setNotification(m_notification);
                String displayName, userName;
                displayName = getDisplayName();
                // When the provider accepts a display name, the name is sent separately and the
                // username names the app build, e.g. SDK 28 gives OHD-<version name>-Android-28.
                // Otherwise the name itself becomes the username with spaces turned into
                // underscores, e.g. Front Desk gives Front_Desk-OHD, and no saved name gives just
                // -OHD.
                if (m_providerData.sendDisplayName()) {
                    connectData.setDisplayName(displayName);
                    userName = "OHD-" + BuildConfig.VERSION_NAME + "-Android-" + Build.VERSION.SDK_INT;
                } else {
                    if (displayName == null)
                        userName = "-OHD";
                    else
                        userName = displayName.replace(' ', '_') + "-OHD";
                }

                connectData.setUsername(userName);
                /* adding passcode to connectData based on if we add the passcode to the call or send it as a guest
                we add the Conf ID before the Passcode */
                if ("olympushd".equals(SONEXIS) && connectData.getSendDTMFPasscode()) {
                    String conferenceID = m_providerUserData.getString(SONEXISCONFID, null);
                    connectData.setHostCode(conferenceID + "#1" + hostPasscode);
                } else {
                    connectData.setHostCode(hostPasscode);
                }
                // Role 1 marks the host path; the guest path sets 0.
                connectData.setRole(1);

                // The company string is added only when the provider asks for the user-defined
                // field.
                if (m_providerData.sendUserDef()) {
                    connectData.setUserDefOne(getUserDefOne());
                }
                m_connectData = connectData;
            } catch (JSONException e) {
                Log.e("MainActivity", "JSONException while getting the ConnectData from the String" + e);
                showCallFailedToastMsg();
                return;
            } catch (BadInputException e) {
                Log.e("MainActivity", e.toString());
                showCallFailedToastMsg();
                return;
            }
            // Reached only when parsing succeeded, so the call never uses an earlier ConnectData.
            makeCall();
        } else {

            showAlertForHostPasscode();
        }
    }

    // opens the call progress screen
    private void displayCallProgressActivity() {
        Intent intent = new Intent(this, CallProgressActivity.class);
        // The mode travels under a key taken from a string resource, so CallProgressActivity has
        // to read it with the same resource.
        intent.putExtra(getResources().getString(R.string.mode), this.mode);
        startActivity(intent);
    }

    /**
     * The mode is set before the dialog opens. Guests confirm a code on every call, while the host
     * path skips its dialog once a passcode is saved.
     */
    public void guestClicked(View v) {
        mode = "GuestMode";
        /* This is the popup box for editing the passcode */
        showAlertForGuestPasscode();

    }

    /**
     * Shown only when no host passcode is saved; a successful Done both stores the passcode and
     * starts the call.
     */
    private void showAlertForHostPasscode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if ("olympushd".equals(SONEXIS)) {
            builder.setTitle(getResources().getString(R.string.sonexis_enter_pin));
            builder.setMessage(getResources().getString(R.string.sonexis_alert_enter_pin));
        } else {
            builder.setTitle(getResources().getString(R.string.enter_passcode));
            builder.setMessage(getResources().getString(R.string.alert_enter_conf_passcode));
        }
        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConnectData connectData;
                String newHostPasscode = input.getText().toString();
                // An empty entry closes this dialog and opens a fresh one, so the user is asked
                // again until a code is entered or Cancel is pressed.
                if (newHostPasscode.length() == 0) {
                    dialog.cancel();
                    showAlertForHostPasscode();
                } else {
                    SharedPreferences.Editor edit = m_providerUserData.edit();
                    // Stored under HOSTPASSCODE, so later host calls skip this dialog.
                    edit.putString(HOSTPASSCODE, newHostPasscode);
                    // commit writes synchronously, so the passcode is stored before the call data
                    // is built and stays stored even if building fails.
                    edit.commit();
                    String connectDataString = m_providerUserData.getString(CONNECT_DATA, null);

                    try {
                        String displayName, userName;
                        connectData = new ConnectData(connectDataString);
                        connectData.setNotification(m_notification);
                        displayName = getDisplayName();
                        // Same display-name and username rules as in hostClicked.
                        if (MainActivity.this.m_providerData.sendDisplayName()) {
                            connectData.setDisplayName(displayName);
                            userName = "OHD-" + BuildConfig.VERSION_NAME + "-Android-" + Build.VERSION.SDK_INT;
                        } else {
                            if (displayName == null)
                                userName = "-OHD";
                            else
                                userName = displayName.replace(' ', '_') + "-OHD";
                        }

                        connectData.setUsername(userName);
                        /* adding passcode to connectData
                        Added conf ID infront of the Passcode */
                        if ("olympushd".equals(SONEXIS) && connectData.getSendDTMFPasscode()) {
                            String conferenceID = m_providerUserData.getString(SONEXISCONFID, null);
                            connectData.setHostCode(conferenceID + "#1" + newHostPasscode);
                        } else {
                            connectData.setHostCode(newHostPasscode);
                        }
                        // Host role, as in hostClicked.
                        connectData.setRole(1);

                        if (m_providerData.sendUserDef()) {
                            connectData.setUserDefOne(getUserDefOne());
                        }
                        m_connectData = connectData;
                    } catch (JSONException e) {
                        showCallFailedToastMsg();
                        return;
                    } catch (BadInputException e) {
                        Log.e("MainActivity", e.toString());
                        showCallFailedToastMsg();
                        return;
                    }
                    // As in hostClicked, the call is attempted only if building the ConnectData
                    // succeeded.
                    makeCall();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The editor is taken once, before the dialog exists, and reused by both the clear and the
     * save branches of the Done handler.
     */
    private void showAlertForGuestPasscode() {
        final SharedPreferences.Editor edit;
        edit = m_providerUserData.edit();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if ("olympushd".equals(SONEXIS)) {
            builder.setTitle(getResources().getString(R.string.sonexis_enter_confID));
            builder.setMessage(getResources().getString(R.string.sonexis_alert_enter_confID));
        } else {
            builder.setTitle(getResources().getString(R.string.enter_passcode));
            builder.setMessage(getResources().getString(R.string.alert_enter_conf_passcode));
        }
        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The saved guest code is prefilled with the cursor placed at its end; with none saved the
        // field is empty and the cursor sits at 0.
        String savedGuestPasscode = m_providerUserData.getString(GUESTPASSCODE, null);
        input.setText(savedGuestPasscode);
        int pos = (null == savedGuestPasscode) ? 0 : savedGuestPasscode.length();
        input.setSelection(pos);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConnectData connectData;
                String newGuestPasscode = input.getText().toString();
                if (newGuestPasscode.length() == 0) {
                    // An empty entry also removes the saved guest code before the dialog reopens,
                    // so the next prompt starts blank.
                    edit.putString(GUESTPASSCODE, null);
                    edit.commit();
                    dialog.cancel();
                    showAlertForGuestPasscode();
                } else {
                    edit.putString(GUESTPASSCODE, newGuestPasscode);
                    edit.commit();
                    String connectDataString = m_providerUserData.getString(CONNECT_DATA, null);

                    try {
                        String displayName, userName;
                        connectData = new ConnectData(connectDataString);
                        connectData.setNotification(m_notification);
                        displayName = getDisplayName();
                        // Same display-name and username rules as in hostClicked.
                        if (MainActivity.this.m_providerData.sendDisplayName()) {
                            connectData.setDisplayName(displayName);
                            userName = "OHD-" + BuildConfig.VERSION_NAME + "-Android-" + Build.VERSION.SDK_INT;
                        } else {
                            if (displayName == null)
                                userName = "-OHD";
                            else
                                userName = displayName.replace(' ', '_') + "-OHD";
                        }

                        connectData.setUsername(userName);
                        /* adding passcode to connectData
                         it is added as a guest code unless the DTMF passcode is to be sent */
                        if (connectData.getSendDTMFPasscode()) {
                            connectData.setHostCode(newGuestPasscode);
                        } else {
                            connectData.setGuestCode(newGuestPasscode);
                        }
                        // Role 0 marks the guest path.
                        connectData.setRole(0);

                        if (m_providerData.sendUserDef()) {
                            connectData.setUserDefOne(getUserDefOne());
                        }
                        m_connectData = connectData;
                    } catch (JSONException e) {
                        showCallFailedToastMsg();
                        return;
                    } catch (BadInputException e) {
                        Log.e("MainActivity", e.toString());
                        showCallFailedToastMsg();
                        return;
                    }
                    makeCall();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns the saved name with every character outside an allowed set replaced by a question
     * mark, or null when no name is saved. The set depends on the unicode and display-name flags:
     * only the case with both flags on keeps non-ASCII letters, and there just double quotes are
     * replaced, e.g. Say "hi" becomes Say ?hi?.
     */
    private String getDisplayName() throws JSONException {
        String name = m_providerUserData.getString(NAME, null);
        if (name != null) {
            if (!m_providerData.unicodeEnabled()) {
                if (m_providerData.sendDisplayName()) {
                    // Inside these classes a sequence like '-: or '-/ is a range, so every
                    // character from the apostrophe up to the colon or slash passes too, including
                    // parentheses, the comma and the digits.
                    name = name.replaceAll("[^a-zA-Z0-9 .,?!'-:;()$&@\\[\\]{}#%^*+=_|~`]", "?");
                } else {
                    // Without a separate display name the name becomes the username, and this
                    // narrower set applies, e.g. an é or an @ turns into a question mark.
                    name = name.replaceAll("[^a-zA-Z0-9 .?!'-/;()$&%*+=_~]", "?");
                }
            } else {
                if (m_providerData.sendDisplayName()) {
                    name = name.replaceAll("[\"]", "?");
                } else {
                    name = name.replaceAll("[^a-zA-Z0-9 .,?!'-/;()$&#%*+=_~]", "?");
                }
            }
        }
        return name;
    }

    /**
     * Reads company from a preferences file named literally ProviderUserData rather than through
     * m_providerUserData, and returns null when none is saved. Without unicode, characters outside
     * the class become a question mark; with unicode only <, > and / do, e.g. A/B Ltd gives A?B
     * Ltd.
     */
    private String getUserDefOne() throws JSONException {
        SharedPreferences authData = getSharedPreferences("ProviderUserData", Context.MODE_PRIVATE);
        String company = authData.getString("company", null);
        if (company != null) {
            if (!m_providerData.unicodeEnabled()) {
                company = company.replaceAll("[^a-zA-Z0-9 .,?!'-:;()$&@\"\\[\\]{}#%^*+=_\\\\|~]", "?");
            } else {
                company = company.replaceAll("[<>/]", "?");
            }
        }
        return company;
    }

    /**
     * Each step swallows its own failure: missing or malformed JSON leaves userProfile null, the
     * id lookup then fails as well, uid stays null and no request is made.
     */
    private void updateSavedConnectData() {
        String connectDataString = this.m_providerUserData.getString(this.CONNECT_DATA, null);
        JSONObject userProfile = null;
        String uid = null;
        try {
            userProfile = new JSONObject(connectDataString);
        } catch (JSONException ignored) {
        } catch (NullPointerException ignored) {
        }
        try {
            uid = userProfile.getString(ID);
        } catch (JSONException ignored) {
        } catch (NullPointerException ignored) {
        }
        if (uid != null) {
            InputStream providerCertificate = getApplicationContext().getResources().openRawResource(R.raw.providerdbaws);
            // RequestTask gets the app context, this activity and the raw certificate stream;
            // execute receives null followed by the profile id.
            RequestTask r = new RequestTask(getApplicationContext(), this, providerCertificate);
            r.execute(null, uid);
        }
    }

    @Override
    /* registers with CAS when notifications are enabled, otherwise unregisters from it
     */
    public void saveSuccess() {

        // Registering needs a CAS address, a non-empty host passcode and no existing registration,
        // while unregistering needs only an address and an existing registration. Every exception
        // here is swallowed, including a null address, so nothing is retried.
        try {
            String casIP = m_providerData.getCASServerAddressFromSharedPref();
            String hostPasscode = m_providerData.getHostPasscode();
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                if (!casIP.isEmpty() && hostPasscode != null && !hostPasscode.isEmpty())
                    if (!m_providerData.isRegisteredWithCAS()) {
                        InputStream inputStream = m_providerData.getCASCertificate();
                        CASTask casRegister = new CASTask(getApplicationContext(), this, inputStream, "https://" + casIP + "/register", hostPasscode, m_providerData.getCurrentDeviceTokenFromSharedPref());
                        casRegister.execute();
                    }
            } else {
                if (!casIP.isEmpty() && m_providerData.isRegisteredWithCAS()) {
                    InputStream inputStream = m_providerData.getCASCertificate();
                    // Unregistering sends the same passcode and token to the /unregister path of
                    // the same server.
                    CASTask casUnRegister = new CASTask(getApplicationContext(), this, inputStream, "https://" + casIP + "/unregister", hostPasscode, m_providerData.getCurrentDeviceTokenFromSharedPref());
                    casUnRegister.execute();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void saveFailure(Exception exception) {
        checkNetworkConnectivity();
    }

    @Override /* updates CAS request registered and unregister only if the response is successful*/
    public void casRequestSuccess(String requestType) {
        if (!requestType.contains("unregister")) {
            m_providerData.setRegisteredWithCas(true);
        } else {
            m_providerData.setRegisteredWithCas(false);
        }
    }

    @Override
    public void casRequestFailure(Exception exception) {
    }

    /**
     * True whenever the system reports an active network, whether or not that network is connected
     * yet.
     */
    private boolean checkNetworkConnectivity() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {

            return false;
        } else {

            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInFront = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInFront = false;
    }

    private void showProgressDialog() {
        // When the activity is not in front no dialog is made, and a later hide then finds either
        // nothing or an older dialog to cancel.
        if (isInFront) {
            // Cancels any earlier dialog first, so only one dialog is tracked at a time.
            if (m_progressDialog != null)
                m_progressDialog.cancel();
            m_progressDialog = new ProgressDialog(this);
            m_progressDialog.setTitle(getResources().getString(R.string.connecting));
            m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable by the user, so it stays up until hideProgressDialog cancels it.
            m_progressDialog.setCancelable(false);
            m_progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        // Posted like the show, so a show posted before it cannot come after it.
        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (m_progressDialog != null)
                    m_progressDialog.cancel();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the copy that set up the notification registered the receiver.
        if (m_notification != null) {
            unregisterReceiver(m_hangupReceiver);
        }
    }

    /**
     * Reads every color from ProviderData; the buttons share the primary color as background and
     * the button text color as text.
     */
    private void setCustomization() {
        // Sets button text and background colors.

        Button btnHost = (Button) findViewById(R.id.hostCall);
        btnHost.setTextColor(m_providerData.getBtnTextColor());
        btnHost.setBackgroundColor(m_providerData.getPrimaryColor());

        Button btnGuest = (Button) findViewById(R.id.guestCall);
        btnGuest.setTextColor(m_providerData.getBtnTextColor());
        btnGuest.setBackgroundColor(m_providerData.getPrimaryColor());

        TextView txtOption = (TextView) findViewById(R.id.textView_chooseAnOption);
        txtOption.setTextColor(m_providerData.getInactiveColor());

        // Sets toolbar text and menu icon colors.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(m_providerData.getPrimaryColor());
        toolbar.setTitleTextColor(m_providerData.getBtnTextColor());
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_ATOP);
        // The navigation icon is an ImageButton child of the toolbar, so tinting every ImageButton
        // child gives the menu icon the button text color.
        for (int i = 0; i < toolbar.getChildCount(); ++i) {
            View v = toolbar.getChildAt(i);
            if (v instanceof ImageButton) {
                ((ImageButton) v).setColorFilter(colorFilter);
            }
        }

        getWindow().getDecorView().setBackgroundColor(m_providerData.getBackgroundColor());

        //changes status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(m_providerData.getStatusBarColor());
        }

        // Sets the logo
        ImageView logo_view = (ImageView) findViewById(R.id.logo_view);
        Bitmap logo = m_providerData.getLogoImage();
        // A provider logo takes priority; without one the bundled logo drawable is shown.
        if (logo != null) {
            logo_view.setImageBitmap(m_providerData.getLogoImage());
        } else {
            Drawable drawableLogo = ContextCompat.getDrawable(getApplicationContext(), R.drawable.logo);
            logo_view.setImageDrawable(drawableLogo);
        }
    }

    /* posts the toast on the main thread, so it can be called from any thread */
    private void showCallFailedToastMsg() {
        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this.getApplicationContext(), getResources().getString(R.string.call_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private final BroadcastReceiver m_hangupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both the action and the per-instance token must match before CallManager hangs up; a
            // WrongStateException from the hang-up is only logged.
            if ("HANGUP".equals(action) && m_hangupToken.equals(intent.getStringExtra(HANGUP_TOKEN))) {
                try {
                    CallManager.hangupCall();
                } catch (WrongStateException e) {
                    Log.e("MainActivity", e.toString());
                }
            }
        }
    };

    /* call events may arrive on another thread, so the progress dialog is shown through the main handler */
    @Override
    public void onCallEventChanged(CallEvent.State callState, CallEvent.Error callError) {
        // Connecting shows the dialog, and Connected hides it and opens the call screen. A
        // CallFailure error in any other state hides the dialog and shows the toast; every other
        // state and error is ignored.
        if (callState.equals(CallEvent.State.Connecting)) {
            m_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });
        } else if (callState.equals(CallEvent.State.Connected)) {
            hideProgressDialog();
            // The call screen receives the mode set by the last button press.
            displayCallProgressActivity();
        } else if (callError.equals(CallEvent.Error.CallFailure)) {
            hideProgressDialog();
            showCallFailedToastMsg();
        }
    }

}
