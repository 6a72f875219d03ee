/*
 * Fetches the non-idle participants of one call over HTTPS and parses them into Party objects in
 * the background. The list is kept in m_parties and handed to a PartyListTaskResult on completion;
 * the same listener is also told before the work starts.
 */
package com.galvalor.android.olympushd;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to get details about the participants on a call
 */
public class PartyListTask extends OHDTask {

    private final String TAG = "PartyListTask";

    interface PartyListTaskResult {

        void onPreExecute();
        void savePartyListSuccess(ArrayList<Party> parties);
        void savePartyListFailure(Exception e);
    }

    private PartyListTaskResult m_result;
    private InputStream m_contexwebCertificate;
    private ArrayList<Party> m_parties;

    PartyListTask(Context context, PartyListTaskResult result, InputStream contexwebCertificate) {
        m_context = context;
        m_result = result;
        m_contexwebCertificate = contexwebCertificate;
    }

    @Override
    protected Exception doInBackground(Object... params) {

        Exception exception = null;

        // Expects exactly two parameters in order, domain then host passcode, both inserted into
        // the URL as given; e.g. passcode 1234 yields a path ending partyList/1234, followed by
        // the noIdle and concise query.
        String domain = (String) params[0];
        String hostPasscode = (String) params[1];

        String contexwebURL = "https://" + domain + "/OHDInterface/rest/view/partyList/" + hostPasscode + "?connectState=noIdle&length=concise";

        try {
            loadCertificateWithName(m_contexwebCertificate, "contexwebcertificate.cer");

            String partiesJSONString = getHTTPSResponseString(contexwebURL);

            m_parties = createPartiesFromJSON(partiesJSONString);

        } catch (Exception httpsE) {
            // Any failure, whether in loading the certificate, the request or the JSON parsing,
            // becomes the returned exception and leaves m_parties null.
            exception = httpsE;
        }

        return exception;
    }

    ArrayList<Party> createPartiesFromJSON(String partiesJSON) throws JSONException{

        // The response must be a top-level JSON array whose elements each have the string fields
        // name, phoneNumber and connectState; a missing field throws JSONException, and an empty
        // array gives an empty list.
        JSONArray partiesJSONArray = new JSONArray(partiesJSON);
        ArrayList<Party> parties  = new ArrayList<>();
        for (int i=0; i < partiesJSONArray.length(); i++) {

            JSONObject partyJSONObject = partiesJSONArray.getJSONObject(i);
            Party party = new Party(partyJSONObject.getString("name"),partyJSONObject.getString("phoneNumber"),partyJSONObject.getString("connectState"));
            parties.add(party);
        }

        return parties;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        m_result.onPreExecute();
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (e != null) {
            m_result.savePartyListFailure(e);
        } else {
            m_result.savePartyListSuccess(m_parties);
        }
    }
}
