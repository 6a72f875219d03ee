/*
 * Loads branding and connection settings from a JSON string stored under connectData in the
 * ProviderUserData preferences, plus a Base64 logo from a separate logoData preferences file. The
 * constructor takes one snapshot of these. It fills six hex color strings and the two static
 * server addresses, and the color getters turn those strings into Android color ints. The
 * passcode, flag and CAS-address methods re-read preferences on every call, so they see later
 * writes that the snapshot misses. The device token and the CAS-registration flag live in the
 * default shared preferences instead.
 */
package com.galvalor.android.olympushd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderData {
	
	/**
	 * Keys inside the connectData JSON, mapped in order to the background, primary, secondary,
	 * button text, active and inactive colors.
	 */
	private final String COLOR1 = "color1";
	private final String COLOR2 = "color2";
	private final String COLOR3 = "color3";
	private final String COLOR4 = "color4";
	private final String COLOR5 = "color5";
	private final String COLOR6 = "color6";
	
	
	private final String PROVIDERUSERDATA = "ProviderUserData";
	private final String SONEXIS = "sonexisconfmgr";
	private final String SONEXISCONFID = "sonexisConfID";
	private final String CONNECT_DATA = "connectData";
	private final String CONTEXWEB_SERVER_ADDRESS = "contexWebServerAddress";
	
	// Shared Preference
	private static final String CURRENT_DEVICE_TOKEN = "CurrentDeviceToken";
	private static final String REGISTERED_WITH_CAS = "RegisteredWithCAS";
	private static final String HOSTPASSCODE = "hostPasscode";
	private static final String GUESTPASSCODE = "guestPasscode";
	private static final String CAS_SERVER_ADDRESS = "casserverAddress";
	
	// Notification types
	public static final String NOTIFICATION_TYPE = "notificationType";
	
	private Context m_context;
	private SharedPreferences m_providerUserData;
	private SharedPreferences m_providerLogoData;
	/**
	 * Base64 text of the logo, read once at construction.
	 */
	private final String m_logoDataString;
	/**
	 * Raw connectData JSON, read once at construction; the color fields below come from it or from
	 * setDefaultColors.
	 */
	private final String m_connectData;
	/**
	 * Hex digits without the leading #, which each getter prepends before parsing.
	 */
	private String m_backgroundColor;
	private String m_primaryColor;
	private String m_secondaryColor;
	private String m_btnTextColor;
	private String m_activeColor;
	private String m_inactiveColor;
	/**
	 * Static, so each construction overwrites the addresses seen by every instance; when
	 * connectData is empty the constructor leaves them unchanged, starting from an empty string.
	 */
	private static String m_contexWebServerAddress = "";
	private static String m_casServerAddress = "";
	
	
	ProviderData(Context context)
	{
		super();
		
		m_context = context;
		m_providerUserData = m_context.getSharedPreferences(PROVIDERUSERDATA, Context.MODE_PRIVATE);
		m_providerLogoData = m_context.getSharedPreferences("logoData", Context.MODE_PRIVATE);
		m_logoDataString = m_providerLogoData.getString("logoString", "");
		m_connectData = m_providerUserData.getString(CONNECT_DATA, "");
		// An absent or empty connectData gives the default palette and leaves both server
		// addresses untouched.
		if(m_connectData == null || m_connectData.equals("")) {
			setDefaultColors();
			} 
		else {
			try {
				// JSONObject.getString throws JSONException for a missing key, so one missing
				// color or address jumps straight to the catch below.
				JSONObject jsonConnectData = new JSONObject(m_connectData);
				m_backgroundColor = jsonConnectData.getString(COLOR1);
				if(m_backgroundColor.equals("") || m_backgroundColor == null) {
					m_backgroundColor = "FFFFFF";
					if("olympushd".equals(SONEXIS))
						m_backgroundColor = "FFFFFF";
				}
				m_primaryColor = jsonConnectData.getString(COLOR2);
				if(m_primaryColor.equals("") || m_primaryColor == null) {
					m_primaryColor = "44BFB0";
					if("olympushd".equals(SONEXIS))
						m_primaryColor = "00ADDC";
				}
				m_secondaryColor = jsonConnectData.getString(COLOR3);
				if(m_secondaryColor.equals("") || m_secondaryColor == null) {
					m_secondaryColor = "1E746C";
					if("olympushd".equals(SONEXIS))
						m_secondaryColor = "005789";
				}
				m_btnTextColor = jsonConnectData.getString(COLOR4);
				if(m_btnTextColor.equals("") || m_btnTextColor == null) {
					m_btnTextColor = "FFFFFF";
					if("olympushd".equals(SONEXIS))
						m_btnTextColor = "FFFFFF";
				}
				m_activeColor = jsonConnectData.getString(COLOR5);
				if(m_activeColor.equals("") || m_activeColor == null) {
					m_activeColor = "44BFB0";
					if("olympushd".equals(SONEXIS))
						m_activeColor = "333333";
				}
				m_inactiveColor = jsonConnectData.getString(COLOR6);
				if(m_inactiveColor.equals("") || m_inactiveColor == null) {
					m_inactiveColor = "B3B3B3";
					if("olympushd".equals(SONEXIS))
						m_inactiveColor = "B3B3B3";
				}
				
				// The addresses are set only after all six colors parse.
				setContexWebServerAddress(jsonConnectData.getString(CONTEXWEB_SERVER_ADDRESS));
				setCASServerAddress(jsonConnectData.getString(CAS_SERVER_ADDRESS));
				
			} catch (JSONException e) {
				// A parse failure replaces any colors already read from the JSON with the whole
				// default palette, and both addresses become null, unlike the empty-connectData
				// path, which keeps them.
				setDefaultColors();	
				
				setContexWebServerAddress(null);
				setCASServerAddress(null);
			}
		}
			
	}
	
	public int getBackgroundColor() {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
		// stored color that is not valid hex fails here rather than in the constructor.
		return Color.parseColor("#" + m_backgroundColor);
	}
	
	public int getPrimaryColor() {
		return Color.parseColor("#" + m_primaryColor);
	}
	
	public int getSecondaryColor() {
		return Color.parseColor("#" + m_secondaryColor);
	}
	
	public int getBtnTextColor() {
		return Color.parseColor("#" + m_btnTextColor);
	}
	
	public int getActiveColor() {
		return Color.parseColor("#" + m_activeColor);
	}

	public int getInactiveColor() {
		return Color.parseColor("#" + m_inactiveColor);
	}
	
	public Bitmap getLogoImage() {
		// Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
		// returns null when the bytes do not form an image.
		byte[] imageByteArray = Base64.decode(m_logoDataString, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(imageByteArray, 0, 
                imageByteArray.length);
	}
	
	public int getStatusBarColor() {
		int statusBarColor;
		// When the primary color is white in six- or three-digit form, the status bar takes the
		// background color instead; toUpperCase makes the test case-insensitive, so a stored
		// "ffffff" matches.
		if(m_primaryColor.toUpperCase().equals("FFFFFF") || m_primaryColor.toUpperCase().equals("FFF"))
			statusBarColor = Color.parseColor("#" + m_backgroundColor);
		else 
			statusBarColor = Color.parseColor("#" + m_primaryColor);
		return statusBarColor;	
	}
	
	/**
	 * Overwrites all six color fields with the default palette.
	 */
	public void setDefaultColors() {
		m_backgroundColor = "FFFFFF";
		m_primaryColor = "44BFB0";
		m_secondaryColor = "1E746C";
		m_btnTextColor = "FFFFFF";
		m_activeColor = "44BFB0";
		m_inactiveColor = "B3B3B3";
		
		// Sonexis build uses its own default palette
		if("olympushd".equals(SONEXIS)) {
			m_backgroundColor = "FFFFFF";
			m_primaryColor = "00ADDC";
			m_secondaryColor = "005789";
			m_btnTextColor = "FFFFFF";
			m_activeColor = "333333";
			m_inactiveColor = "B3B3B3";
		}
	}
	
	public String getHostPasscode() {
		// Reads the preference on each call, so it reflects writes made after construction; null
		// when the key is absent.
		return m_providerUserData.getString(HOSTPASSCODE, null);
	}
	
	public String getSonexisConfID() {
		return m_providerUserData.getString(SONEXISCONFID, null);
	}
	
	/**
	 * Get CAS server address from shared preferences
	 * @return CAS server address
	 * @throws JSONException
	 */
	public String getCASServerAddressFromSharedPref() throws JSONException, NullPointerException {
		// This reads the current preference rather than the value captured at construction. It
		// returns "" when connectData is absent and throws JSONException when the key is missing.
		String CASServerAddress = "";
		String connectData = m_providerUserData.getString(CONNECT_DATA, null);
        if(connectData != null) {
        	JSONObject jsonConnectData = new JSONObject(connectData);
        	CASServerAddress = jsonConnectData.getString(CAS_SERVER_ADDRESS);
        }	
        return CASServerAddress;
	}
	
	/**
	 * Get current device token from shared preferences
	 * @return device token
	 */
	public String getCurrentDeviceTokenFromSharedPref() {
		// The token and the registration flag are kept in the default shared preferences, not in
		// the ProviderUserData file.
		return PreferenceManager.getDefaultSharedPreferences(m_context)
                .getString(CURRENT_DEVICE_TOKEN, null);
	}
	
	/**
	 * If true, device is already registered with CAS
	 * @return if device is already registered CAS
	 */
	public boolean isRegisteredWithCAS() {	
		return PreferenceManager.getDefaultSharedPreferences(m_context)
				.getBoolean(REGISTERED_WITH_CAS, false);
	}
	
	/**
	 * When set to true, it will denote that device is already registered with CAS
	 * @param value - new value for flag
	 */
	public void setRegisteredWithCas(boolean value) {			
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(REGISTERED_WITH_CAS, value);
        // commit writes synchronously on the calling thread before returning.
        edit.commit();
	}
	
	public InputStream getCASCertificate() throws FileNotFoundException {
		// Opens cascertificate.cer in the app's private files directory and throws
		// FileNotFoundException if it is absent; the caller owns the returned stream and must
		// close it.
		return new FileInputStream(m_context.getFileStreamPath("cascertificate.cer").getPath());
	}
	
	public String getContexWebServerAddress() {
		return m_contexWebServerAddress;
	}
	
	private void setContexWebServerAddress(String contexWebServerAddress) {
		// Private, so only the constructor changes the shared static value.
		m_contexWebServerAddress = contexWebServerAddress;
	}
	
	public String getCASServerAddress() {
		return m_casServerAddress;
	}
	
	private void setCASServerAddress(String casServerAddress) {
		m_casServerAddress = casServerAddress;
	}
	
	/**
	 * Send UserDef info
	 * @return whether UserDef info should be sent
	 * @throws JSONException
	 */
	public boolean sendUserDef() throws JSONException, NullPointerException {
		// Re-reads connectData on each call: returns false when none is stored, and throws
		// JSONException when the JSON is malformed or lacks the sendUserDef key.
		String connectData = m_providerUserData.getString(CONNECT_DATA, null);
        if(connectData == null) { return false; }
    	JSONObject jsonConnectData = new JSONObject(connectData);
    	return jsonConnectData.getBoolean("sendUserDef");
	}
	
	/**
	 * Send DisplayName info
	 * @return whether the display name should be sent
	 * @throws JSONException
	 */
	public boolean sendDisplayName() throws JSONException, NullPointerException {
		// Same pattern as sendUserDef, for the sendDisplayName key.
		String connectData = m_providerUserData.getString(CONNECT_DATA, null);
        if(connectData == null) { return false; }
    	JSONObject jsonConnectData = new JSONObject(connectData);
    	return jsonConnectData.getBoolean("sendDisplayName");
	}
	
	/**
	 * Unicode enabled info
	 * @return whether unicode is enabled
	 * @throws JSONException
	 */
	public boolean unicodeEnabled() throws JSONException, NullPointerException {
		// Same pattern as sendUserDef, for the unicodeEnabled key.
		String connectData = m_providerUserData.getString(CONNECT_DATA, null);
        if(connectData == null) { return false; }
    	JSONObject jsonConnectData = new JSONObject(connectData);
    	return jsonConnectData.getBoolean("unicodeEnabled");
	}
}
