/*
 * Runs one background request to the CAS server. It loads the given certificate stream, then posts
 * a small JSON body holding the device token and, when present, the host passcode. doInBackground
 * returns an Exception or null, and onPostExecute turns that into at most one callback on the
 * CASTaskResult, taking the request type from the URL.
 */
package com.galvalor.android.olympushd;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * The CASTask class to perform operations with CAS server
 */
public class CASTask extends OHDTask {

    private final String TAG = CASTask.class.getSimpleName();
    public static final String UNREGISTER = "unregister";
    public static final String REGISTER = "register";
    private final String CURRENTDEVICETOKEN = "currentDeviceToken";
    private final String HOSTPASSCODE = "hostPasscode";
    interface CASTaskResult {
        void casRequestSuccess(String requestType);
        void casRequestFailure(Exception e);
    }

    private CASTaskResult m_result;
    private String m_casServerURL;
    private InputStream m_casCertificate;
    private String m_hostPasscode;
    private String m_currentDeviceToken;

    CASTask(Context context, CASTaskResult result, InputStream casCertificate, String casServerURL, String hostPasscode, String currentDeviceToken) {
        m_context = context;
        m_result = result;
        m_casCertificate = casCertificate;
        // A slash is appended to whatever URL is passed; e.g. a URL ending in unregister is stored
        // ending in unregister/.
        m_casServerURL = casServerURL + "/";
        m_hostPasscode = hostPasscode;
        m_currentDeviceToken = currentDeviceToken;
    }

    @Override
    protected Exception doInBackground(Object... params) {

        Exception exception = null;

        try {
            loadCertificateWithName(m_casCertificate, "cascertificate.cer");
            String result = postJSONToCasServer();

            // Any response text containing the substring error, anywhere in it, counts as a
            // failure; every other response counts as success with no further parsing.
            if (result.contains("error")) {
                exception = new Exception("Server returned an error" + result);
            }

        } catch (Exception httpsE) {
            exception = httpsE;
        }

        return exception;
    }

    @Override
    protected void onPostExecute(Exception e) {

        if (e != null) {

            if (m_result != null) {
                m_result.casRequestFailure(e);
            }
        } else {
            if (m_result != null) {
                // The request type is not stored separately but read from the URL: any URL
                // containing unregister reports UNREGISTER, and every other URL reports REGISTER.
                String requestType = m_casServerURL.contains(UNREGISTER) ? UNREGISTER : REGISTER;
                m_result.casRequestSuccess(requestType);
            }
        }
    }

    String postJSONToCasServer() throws Exception {

        JSONObject jsonParam = new JSONObject();
        // The passcode key is left out for a null or empty passcode, while the device token is put
        // unconditionally.
        if (m_hostPasscode != null && !m_hostPasscode.isEmpty()) {
            jsonParam.put(HOSTPASSCODE, m_hostPasscode);
        }

        jsonParam.put(CURRENTDEVICETOKEN, m_currentDeviceToken);

        return postHTTPSJSON(m_casServerURL, jsonParam.toString());
    }
}
