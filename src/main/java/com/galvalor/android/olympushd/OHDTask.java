/*
 * Runs HTTPS GETs and JSON POSTs that trust only the certificates loaded into a lazily created
 * in-memory key store, and saves what comes back to private files and shared preferences.
 * loadCertificateWithName has to run before a request, because openHTTPS builds its TLS context
 * from that key store and an empty store trusts no issuer. A request goes through openHTTPS, then
 * responseStream, which turns error statuses into exceptions, then readString or the caller's own
 * reading. m_context must be set before the file and preference helpers run.
 */
package com.galvalor.android.olympushd;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the tasks that talk to the provider's servers. Its HTTPS requests trust only the
 * certificates loaded with loadCertificateWithName, and what they fetch is stored in the app's
 * files and preferences.
 */
public abstract class OHDTask extends AsyncTask<Object, Void, Exception> {

    /**
     * Not assigned in this class; writeCertificateToFile and writeToSharedPreferences both
     * dereference it.
     */
    protected Context m_context;
    /**
     * Holds every certificate that loadCertificateWithName added to this task, and is created on
     * first use by keyStore.
     */
    private KeyStore m_keyStore;

    /**
     * Starts empty, so a task that loaded no certificate trusts no server.
     */
    private KeyStore keyStore() throws Exception {
        if (m_keyStore == null) {
            m_keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream sets up an empty store, and a KeyStore must be loaded
            // before entries can be set.
            m_keyStore.load(null, null);
        }
        return m_keyStore;
    }

    /**
     * Parses the stream as one X.509 certificate and stores it under name, so a second call with
     * the same name replaces the earlier entry. The stream is closed even when parsing fails.
     */
    void loadCertificateWithName(InputStream certificate, String name) throws Exception {
        try {
            keyStore().setCertificateEntry(name,
                    CertificateFactory.getInstance("X.509").generateCertificate(certificate));
        } finally {
            certificate.close();
        }
    }

    private HttpsURLConnection openHTTPS(String url, String method) throws Exception {
        // A new trust manager factory and TLS context are built for each connection, so a
        // certificate loaded after an earlier request counts for the next one.
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        // Connect and read timeouts are 10000 ms each, so a silent server fails the request after
        // about 10 seconds in either phase.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        return connection;
    }

    /**
     * Answers 404 with FileNotFoundException and every other error status with IOException.
     */
    private InputStream responseStream(HttpsURLConnection connection) throws IOException {
        // getResponseCode sends the request if it was not sent yet and reads the status line.
        int status = connection.getResponseCode();
        if (status == HttpsURLConnection.HTTP_NOT_FOUND) {
            throw new FileNotFoundException(connection.getURL().toString());
        }
        // Any other status of 400 or more, for example 500, becomes an IOException naming the
        // status and the URL. Statuses below 400 fall through to the body stream.
        if (status >= 400) {
            throw new IOException("HTTP " + status + " from " + connection.getURL());
        }
        return connection.getInputStream();
    }

    private static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copy closes the input, so the connection's stream is closed once the whole body has been
        // read.
        copy(in, out);
        // The bytes are decoded only after all of them are read, so a multibyte UTF-8 character
        // split across two 4096-byte reads still decodes whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Closes both streams in every case, so the caller hands both over; writeCertificateToFile
     * relies on this to close the file it opens.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    InputStream getHTTPSResponseInputStream(String url) throws Exception {
        return responseStream(openHTTPS(url, "GET"));
    }

    String getHTTPSResponseString(String url) throws Exception {
        return readString(getHTTPSResponseInputStream(url));
    }

    String postHTTPSJSON(String url, String json) throws Exception {
        HttpsURLConnection connection = openHTTPS(url, "POST");
        // setDoOutput must come before getOutputStream, which otherwise throws.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = connection.getOutputStream();
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.close();
        return readString(responseStream(connection));
    }

    String getIDFromJSON(String json) throws JSONException {
        // getString throws JSONException when "id" is missing, unlike the opt methods below.
        return new JSONObject(json).getString("id");
    }

    boolean getVerifyServerFromJSON(String json) throws JSONException {
        // A missing "verifyServer" gives false.
        return new JSONObject(json).optBoolean("verifyServer");
    }

    /**
     * Gives "" for a missing key and "null" for a JSON null.
     */
    String getValueForKeyInJSON(String json, String key) throws JSONException {
        return new JSONObject(json).optString(key);
    }

    void createConnectDataFromString(String json) {
        // Replaces any stored connect data with the raw, unparsed JSON.
        writeToSharedPreferences("ProviderUserData", "connectData", json);
    }

    void writeCertificateToFile(InputStream certificate, String fileName) throws IOException {
        // MODE_PRIVATE overwrites an existing file of that name.
        copy(certificate, m_context.openFileOutput(fileName, Context.MODE_PRIVATE));
    }

    /**
     * A null value removes the key.
     */
    void writeToSharedPreferences(String file, String key, String value) {
        // commit writes synchronously before it returns, unlike apply.
        m_context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
