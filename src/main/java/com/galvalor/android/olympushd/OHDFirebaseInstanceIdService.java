package com.galvalor.android.olympushd;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * The OHDFirebaseInstanceIdService class is used to communicate the revised device token to OHD in case the current device token changes
 */
public class OHDFirebaseInstanceIdService extends FirebaseInstanceIdService {

    public static final String TAG = "OHDFirebaseInstanceId";

    @Override
    public void onTokenRefresh() {

        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed Firebase Token");
        saveDeviceToken(refreshedToken);
    }

    private void saveDeviceToken(String refreshedToken) {

        // save the current token in shared preferences
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sPref.edit();
        // The old token is copied to PreviousDeviceToken only if a current one existed. On the
        // first refresh, any earlier previous value stays as it was.
        String previousToken = sPref.getString("CurrentDeviceToken", null);
        if (previousToken != null) {
            editor.putString("PreviousDeviceToken", previousToken);
        }
        editor.putString("CurrentDeviceToken", refreshedToken);
        // commit writes synchronously, so the new token is stored before CAS registration is
        // marked stale below.
        editor.commit();

        // the new token should be registered with CAS
        new ProviderData(this).setRegisteredWithCas(false);
    }
}
