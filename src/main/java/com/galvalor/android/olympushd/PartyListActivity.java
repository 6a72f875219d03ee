/*
 * Shows the participants of the current call, fetched once by a PartyListTask started in onCreate,
 * alongside an optional call-duration clock. The task calls onPreExecute to show a progress view,
 * then savePartyListSuccess or savePartyListFailure, which hide it and either fill the ListView or
 * show a toast. The clock runs on a java.util.Timer thread that posts elapsed seconds to
 * m_timerHandler, which formats them into the timer view. A HANGUP broadcast closes the screen,
 * and onDestroy cancels the task, the receiver and the timer.
 */
package com.galvalor.android.olympushd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The PartyListActivity is used to display the details of all the participants on a call.
 */

public class PartyListActivity extends AppCompatActivity implements PartyListTask.PartyListTaskResult{

    private final String TAG = PartyListActivity.class.getSimpleName();
    public Handler m_timerHandler;
    private Timer m_timer;
    private PartyListTask m_partyListTask;
    private View m_progressBarView;
    private ProviderData m_providerData;
    /**
     * Registered in onCreate and unregistered in onDestroy; any broadcast with action HANGUP
     * finishes the activity.
     */
    private final BroadcastReceiver m_hangupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("HANGUP".equals(action)) {
                finish();
            }
        }
    };

    public PartyListActivity() {

        // Created in the constructor with no Looper argument, so it is bound to the constructing
        // thread's looper. It receives the total elapsed seconds in msg.what from the timer thread
        // and updates the view on its own thread.
        m_timerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                Integer tot_seconds = msg.what;
                // Splits seconds into hours, minutes and seconds, each zero-padded to two digits;
                // e.g. 3725 gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05. Hours are
                // not wrapped, so 100 hours or more prints three digits.
                Integer tot_minutes = tot_seconds / 60;
                Integer tot_hours = tot_minutes / 60;

                tot_seconds = tot_seconds % 60;
                tot_minutes = tot_minutes % 60;

                String strseconds = tot_seconds.toString();
                String strminutes = tot_minutes.toString();
                String strhours = tot_hours.toString();

                if (tot_seconds < 10) {
                    strseconds = "0" + tot_seconds;
                }
                if (tot_minutes < 10) {
                    strminutes = "0" + tot_minutes;
                }
                if (tot_hours < 10) {
                    strhours = "0" + tot_hours;
                }

                TextView textView_timer = (TextView) findViewById(R.id.textView_timer);
                textView_timer.setText(strhours + ":" + strminutes + ":" + strseconds);
            }
        };
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_party_list);
        // Set the title of the Activity
        String activityTitle = getResources().getString(R.string.participant_list);
        setTitle(activityTitle);

        setToolbar();
        setupTimer();
        loadParties();

        // onDestroy unregisters this receiver unconditionally, so the registration must always
        // happen here in onCreate.
        registerReceiver(m_hangupReceiver, new IntentFilter("HANGUP"));

    }

    protected void onStart() {
        super.onStart();
        // Re-creates m_providerData on every start; the list adapter reads its colours, so rows
        // can only be drawn after this has run.
        setCustomization();
    }

    /**
     * Adds a toolbar with a navigation-back arrow
     */
    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.partyListToolbar);
        setSupportActionBar(toolbar);
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // set drawable icon
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        // set a listener for the navigation-back arrow
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupTimer()
    {
        Bundle bundle = getIntent().getExtras();
        // getExtras() must be non-null, so the starting intent has to carry at least one extra. A
        // missing canShowTimer reads as false and hides the timer view.
        boolean showTimer = bundle.getBoolean("canShowTimer");

        if(showTimer) {
            int timer = bundle.getInt("timer", 0);
            startTimer(timer);

        } else {
            findViewById(R.id.view_timer).setVisibility(View.GONE);
        }
    }

    /**
     * Updates the user interface to match selected brand colors
     */
    void setCustomization() {
        // Get brand colors
        m_providerData = new ProviderData(this);

        View view = findViewById(R.id.partyListView);
        view.setBackgroundColor(m_providerData.getBackgroundColor());

        // Set the color of the toolbar to match provider
        Toolbar toolbar = (Toolbar) findViewById(R.id.partyListToolbar);
        toolbar.setBackgroundColor(m_providerData.getPrimaryColor());

        TextView textView_timer = (TextView) findViewById(R.id.textView_timer);
        textView_timer.setTextColor(m_providerData.getInactiveColor());
        TextView textView_participants_count = (TextView) findViewById(R.id.participants_count);
        textView_participants_count.setTextColor(m_providerData.getInactiveColor());

        // Set the color of the status bar if on Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(m_providerData.getStatusBarColor());
        }
    }

    /**
     * start new Timer
     *
     * @param elapsed - seconds already elapsed when the timer starts
     */

    protected void startTimer(int elapsed) {

        // The first run fires at once (delay 0) and already increments, so the display starts at
        // elapsed plus one; e.g. elapsed 59 shows 00:01:00 immediately, then advances every 1000
        // ms at a fixed rate.
        m_timer = new Timer();
        m_timer.scheduleAtFixedRate(new TimerTask() {

            int elapsedTime = elapsed;

            @Override
            public void run() {

                elapsedTime++;
                // The count travels in the message's what field; sending it through the Handler
                // moves the view update onto the handler's thread.
                m_timerHandler.obtainMessage(elapsedTime).sendToTarget();
            }

        }, 0, 1000);

    }

    private void loadParties(){

        // If the certificate file is missing from the app's private files, the error is only
        // logged and the task receives a null stream.
        InputStream contexwebCertificateStream = null;

        try {
            contexwebCertificateStream = new FileInputStream(getFileStreamPath("contexwebcertificate.cer").getPath());
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, fnfe.toString());
        }

        m_partyListTask = new PartyListTask(getApplicationContext(), this,contexwebCertificateStream);
        String domain = getIntent().getStringExtra("domain");
        String hostPasscode = getIntent().getStringExtra("hostPasscode");
        // PartyListTask.doInBackground reads these as params[0] and params[1], so their order must
        // not change.
        m_partyListTask.execute(domain, hostPasscode);
    }

    private class PartyListAdapter extends BaseAdapter{

        private Context context;
        private ArrayList<Party> parties;

        public PartyListAdapter(Context context, ArrayList<Party> parties){
            this.context = context;
            this.parties = parties;
        }

        @Override
        public int getCount() {
            return parties.size();
        }

        @Override
        public Object getItem(int position) {
            return parties.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                // Rows are inflated only when no recycled view is offered; every text and colour
                // is overwritten below, so nothing stale carries over from another row.
                convertView = inflater.inflate(R.layout.party_list_row, null);
            }
            TextView nameView = (TextView)convertView.findViewById(R.id.name);
            TextView phoneNumberView = (TextView)convertView.findViewById(R.id.phoneNumber);
            TextView connectStateView = (TextView)convertView.findViewById(R.id.connectState);

            Party party =  parties.get(position);

            nameView.setText(party.getName());
            phoneNumberView.setText(party.getPhoneNumber());

            String state;
            // Switches on the display strings from Party.getConnectState, including Talk/Listen,
            // and shows localized text; anything else falls to Other.
            switch(party.getConnectState()) {
                case "Hold":
                    state = getResources().getString(R.string.hold);
                    break;
                case "Talk/Listen":
                    state = getResources().getString(R.string.talk_listen);
                    break;
                case "Monitor":
                    state = getResources().getString(R.string.monitor);
                    break;
                case "Operator":
                    state = getResources().getString(R.string.operator);
                    break;
                default:
                    state = getResources().getString(R.string.other);
            }
            connectStateView.setText(state);

            // Rows alternate colours: even positions use the secondary colour and odd positions
            // the primary one, so the first row (position 0) is secondary.
            if(position % 2 == 0) {
                convertView.setBackgroundColor(m_providerData.getSecondaryColor());
            } else {
                convertView.setBackgroundColor(m_providerData.getPrimaryColor());
            }
            nameView.setTextColor(m_providerData.getBtnTextColor());
            phoneNumberView.setTextColor(m_providerData.getBtnTextColor());
            connectStateView.setTextColor(m_providerData.getBtnTextColor());

            return convertView;
        }
    }


    @Override
    public void onPreExecute(){
        // Called by PartyListTask before the background work starts; m_progressBarView is first
        // assigned here, and both result callbacks depend on it being set.
        m_progressBarView = findViewById(R.id.progress_bar_view);
        m_progressBarView.setVisibility(View.VISIBLE);
    }

    @Override
    public void savePartyListSuccess(ArrayList<Party> parties) {
        m_progressBarView.setVisibility(View.GONE);

        ListView listview = (ListView) findViewById(R.id.list);
        PartyListAdapter adapter = new PartyListAdapter(getApplicationContext(), parties);
        listview.setAdapter(adapter);

        TextView participants_count = (TextView) findViewById(R.id.participants_count);
        // The label is the participants string, a space and the list size; e.g. 3 parties give the
        // participants text followed by 3.
        participants_count.setText(getResources().getString(R.string.participants)+" "+parties.size());
    }

    @Override
    public void savePartyListFailure(Exception e) {
        m_progressBarView.setVisibility(View.GONE);
        // The exception itself is dropped; the user sees only a generic invalid-request toast.
        Toast.makeText(this, getResources().getString(R.string.invalid_request), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the result
        // callbacks do not run on a destroyed activity.
        if(m_partyListTask.getStatus() == AsyncTask.Status.RUNNING){
            m_partyListTask.cancel(true);
        }

        unregisterReceiver(m_hangupReceiver);
        // Only started when the timer is shown.
        if(m_timer != null){
            m_timer.cancel();
        }
    }
}
