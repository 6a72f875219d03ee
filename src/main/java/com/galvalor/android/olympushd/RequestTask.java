/*
 * Looks up a provider, downloads its configuration and related files over HTTPS, stores them on
 * the device, and reports the outcome to a RequestTaskResult callback. doInBackground loads the
 * supplied certificate under the name "ca" and, when an access code is given, turns it into a
 * provider ID. It then fetches the provider JSON, and fields in that JSON decide which of the
 * server certificate, logo and two extra certificates are downloaded. Nothing is stored until
 * every download has finished. Any exception is caught and returned, and onPostExecute passes it
 * to saveFailure, or calls saveSuccess when there is none.
 */
package com.galvalor.android.olympushd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class RequestTask extends OHDTask {
    final private String TAG = "RequestTask";
    /**
     * Receives the outcome of a run: onPostExecute calls exactly one of these two methods.
     */
    interface RequestTaskResult{
        public void saveSuccess();
        public void saveFailure(Exception e);

    }

    private RequestTaskResult m_result;
    /**
     * Certificate stream loaded under the name "ca" before any request is made.
     */
    private InputStream m_providerServerCertificate;
    RequestTask(Context context, RequestTaskResult result, InputStream providerServerCertificate){
        m_context = context;
        m_result = result;
        m_providerServerCertificate = providerServerCertificate;
    }

    @Override
    protected Exception doInBackground(Object... params) {
        // params[0] is an optional access code and params[1] a provider ID. A non-null code
        // replaces the ID with the one looked up from the code, so params[1] is used only when
        // code is null.
        String code = (String)params[0];
        String providerID = (String)params[1];
        String jsonString = null;
        InputStream certificateIS = null;
        InputStream logoIS = null;
        InputStream contexwebCertificate = null;
        InputStream casCertificateIS = null;
        boolean verifyServer;

        try{
            loadCertificateWithName(m_providerServerCertificate, "ca");

            if(code != null){
                String codeURLString = "https://providers.example/providers?code=";
                codeURLString += code;
                String codeJSONString = getHTTPSResponseString(codeURLString);
                providerID = getIDFromJSON(codeJSONString);
            }
            String urlString = "https://providers.example/providers/";
            urlString += providerID;
            jsonString = getHTTPSResponseString(urlString);
            // This flag decides both whether certificate.pem is downloaded here and whether it is
            // later written or deleted.
            verifyServer = getVerifyServerFromJSON(jsonString);
            if(verifyServer){
                String certificateURLString = "https://providers.example/";
                certificateURLString += providerID;
                certificateURLString += "/certificate.pem";
                certificateIS = getHTTPSResponseInputStream(certificateURLString);
            }
            // A missing logo is not an error
            try {
                String logoURLString = "https://providers.example/";
                logoURLString += providerID;
                logoURLString += "/logo.png";
                // Only FileNotFoundException is swallowed, and any other failure still ends the
                // task.
                logoIS = getHTTPSResponseInputStream(logoURLString);
            } catch (FileNotFoundException ignored) {
            }
            // The certificate is fetched only when the address is neither empty nor the literal
            // text "null". For example, an address of "null" skips the download, and
            // contexwebcertificate.cer is later deleted.
            if (!(getValueForKeyInJSON(jsonString, "contexWebServerAddress").equals("null") || getValueForKeyInJSON(jsonString, "contexWebServerAddress").isEmpty())) {
                String contexwebCertificateStr = "https://providers.example/";
                contexwebCertificateStr += providerID;
                contexwebCertificateStr += "/contexWebServer.cer";
                contexwebCertificate = getHTTPSResponseInputStream(contexwebCertificateStr);// contexWebServer.cer
            }
            if (!(getValueForKeyInJSON(jsonString, "casserverAddress").equals("null") || getValueForKeyInJSON(jsonString, "casserverAddress").isEmpty())) {
                String casCertificateStr = "https://providers.example/";
                casCertificateStr += providerID;
                casCertificateStr += "/cascertificate.cer";
                casCertificateIS = getHTTPSResponseInputStream(casCertificateStr);// cascertificate.cer
            }

            // Storing starts only here, once every download above has succeeded.
            createConnectDataFromString(jsonString);
            if(verifyServer){
                writeCertificateToFile(certificateIS, "certificate.pem");
            } else{
                // Deleting the file means a certificate from an earlier run cannot remain.
                m_context.deleteFile("certificate.pem");
            }
            if(logoIS != null){
                // Decoding, re-compressing as PNG at quality 100 and Base64-encoding turns the
                // logo into a string that shared preferences can hold.
                Bitmap logoBitmap = BitmapFactory.decodeStream(logoIS);
                logoIS.close();

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] b = stream.toByteArray();
                String encodedString = Base64.encodeToString(b, Base64.DEFAULT);
                writeToSharedPreferences("logoData", "logoString", encodedString);
            } else{
                // Writing null clears a logo stored by an earlier run.
                writeToSharedPreferences("logoData", "logoString", null);
            }

            if(contexwebCertificate != null){
                writeCertificateToFile(contexwebCertificate, "contexwebcertificate.cer");
            } else{
                m_context.deleteFile("contexwebcertificate.cer");
            }
            if(casCertificateIS != null){
                writeCertificateToFile(casCertificateIS, "cascertificate.cer");
            } else{
                m_context.deleteFile("cascertificate.cer");
            }

            // onPostExecute treats a null result as success.
            return null;
        }catch (Exception e){
            // Any exception from the steps above ends the task here and is handed back instead of
            // thrown.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e){
        if(e != null){m_result.saveFailure(e);}
        else {m_result.saveSuccess();}
    }

}
