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

/**
 * Holds provider branding and connection settings read from the "ProviderUserData" and "logoData"
 * preference files. Colors are read once, when the object is built, so a later change to
 * connectData is seen only by a new instance.
 */
public class ProviderData {
	
	private final String COLOR1 = "color1";
	private final String COLOR2 = "color2";
	private final String COLOR3 = "color3";
	private final String COLOR4 = "color4";
	private final String COLOR5 = "color5";
	private final String COLOR6 = "color6";
	
	
	private final String PROVIDERUSERDATA = "ProviderUserData";
	private final String CONNECTDATA = "connectData";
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
	private final String m_logoDataString;
	private final String m_connectData;
	private String m_color1;
	private String m_color2;
	private String m_color3;
	private String m_color4;
	private String m_color5;
	private String m_color6;
	/**
	 * These are static, so every new ProviderData overwrites the addresses that all instances
	 * return. A JSON error sets both to null.
	 */
	private static String m_ContexWebServerAddress = "";
	private static String m_CASServerAddress = "";
	
	
	ProviderData(Context context)
	{
		super();
		
		m_context = context;
		m_providerUserData = m_context.getSharedPreferences(PROVIDERUSERDATA, Context.MODE_PRIVATE);
		m_providerLogoData = m_context.getSharedPreferences("logoData", Context.MODE_PRIVATE);
		m_logoDataString = m_providerLogoData.getString("logoString", "");
		m_connectData = m_providerUserData.getString(CONNECTDATA , "");
		if(m_connectData == null || m_connectData.equals("")) {
			getDefaultColors();
			} 
		else {
			// Any missing key throws JSONException. The catch then replaces all six colors with
			// defaults, even ones already read, and clears both addresses.
			try {
				JSONObject jsonConnectData = new JSONObject(m_connectData);
				m_color1 = jsonConnectData.getString(COLOR1);
				if(m_color1.equals("") || m_color1 == null) {
					m_color1 = "FFFFFF";
					if("olympushd".equals(SONEXIS))
						m_color1 = "FFFFFF";
				}
				m_color2 = jsonConnectData.getString(COLOR2);
				if(m_color2.equals("") || m_color2 == null) {
					m_color2 = "44BFB0";
					if("olympushd".equals(SONEXIS))
						m_color2 = "00ADDC";
				}
				m_color3 = jsonConnectData.getString(COLOR3);
				if(m_color3.equals("") || m_color3 == null) {
					m_color3 = "1E746C";
					if("olympushd".equals(SONEXIS))
						m_color3 = "005789";
				}
				m_color4 = jsonConnectData.getString(COLOR4);
				if(m_color4.equals("") || m_color4 == null) {
					m_color4 = "FFFFFF";
					if("olympushd".equals(SONEXIS))
						m_color4 = "FFFFFF";
				}
				m_color5 = jsonConnectData.getString(COLOR5);
				if(m_color5.equals("") || m_color5 == null) {
					m_color5 = "44BFB0";
					if("olympushd".equals(SONEXIS))
						m_color5 = "333333";
				}
				m_color6 = jsonConnectData.getString(COLOR6);
				if(m_color6.equals("") || m_color6 == null) {
					m_color6 = "B3B3B3";
					if("olympushd".equals(SONEXIS))
						m_color6 = "B3B3B3";
				}
				
				// The addresses are read after the colors, so a missing address key also resets
				// every color to its default through the catch.
				setContexWebServerAddress(jsonConnectData.getString(CONTEXWEB_SERVER_ADDRESS));
				setCASServerAddress(jsonConnectData.getString(CAS_SERVER_ADDRESS));
				
			} catch (JSONException e) {
				getDefaultColors();	
				
				setContexWebServerAddress(null);
				setCASServerAddress(null);
			}
		}
			
	}
	
	/**
	 * Colors are stored as hex without the '#'. For example, "44BFB0" becomes "#44BFB0" and parses
	 * to opaque 0xFF44BFB0. A string that Color.parseColor rejects throws
	 * IllegalArgumentException.
	 */
	public int getBackgroundColor() {
		int color = Color.parseColor("#" + m_color1);
		return color;
	}
	
	public int getPrimaryColor() {
		int color = Color.parseColor("#" + m_color2);
		return color;
	}
	
	public int getSecondaryColor() {
		int color = Color.parseColor("#" + m_color3);
		return color;
	}
	
	public int getBtnTextColor() {
		int color = Color.parseColor("#" + m_color4);
		return color;
	}
	
	public int getActiveColor() {
		int color = Color.parseColor("#" + m_color5);
		return color;
	}

	public int getInactiveColor() {
		int color = Color.parseColor("#" + m_color6);
		return color;
	}
	
	/**
	 * An empty logoString decodes to zero bytes, and BitmapFactory then returns null, so callers
	 * must handle a null logo.
	 */
	public Bitmap getLogoImage() {
		byte[] imageByteArray = Base64.decode(m_logoDataString, Base64.DEFAULT);
		Bitmap bmpLogoImage = BitmapFactory.decodeByteArray(imageByteArray, 0, 
                imageByteArray.length);		
		return bmpLogoImage;
	}
	
	/**
	 * A white primary color, in six- or three-digit form and in any case, would give a white
	 * status bar. In that case the background color is used instead.
	 */
	public int getStatusBarColor() {
		int statusBarColor;
		if(m_color2.toUpperCase().equals("FFFFFF") || m_color2.toUpperCase().equals("FFF"))
			statusBarColor = Color.parseColor("#" + m_color1);
		else 
			statusBarColor = Color.parseColor("#" + m_color2);
		return statusBarColor;	
	}
	
	/**
	 * Despite the name, this returns nothing; it overwrites all six color fields with the default
	 * palette.
	 */
	public void getDefaultColors() {
		m_color1 = "FFFFFF";
		m_color2 = "44BFB0";
		m_color3 = "1E746C";
		m_color4 = "FFFFFF";
		m_color5 = "44BFB0";
		m_color6 = "B3B3B3";
		
		// Sonexis build uses its own default palette
		if("olympushd".equals(SONEXIS)) {
			m_color1 = "FFFFFF";
			m_color2 = "00ADDC";
			m_color3 = "005789";
			m_color4 = "FFFFFF";
			m_color5 = "333333";
			m_color6 = "B3B3B3";
		}
	}
	
	/**
	 * Null when nothing was saved. ProviderUser writes either the passcode or the PIN under this
	 * key.
	 */
	public String getHostPasscode() {
		String hostPasscode = m_providerUserData.getString(HOSTPASSCODE, null);
		return hostPasscode;
	}
	
	public String getSonexisConfID() {
		String sonexisConfID = m_providerUserData.getString(SONEXISCONFID, null);
		return sonexisConfID;
	}
	
	/**
	 * Get CAS server address from shared preferences
	 * @return CAS server address
	 * @throws JSONException
	 */
	public String getCASServerAddressFromSharedPref() throws JSONException, NullPointerException {
		// The local shadows the field, so this reads the current preference rather than the value
		// captured at construction. It returns "" when connectData is absent and throws
		// JSONException when the key is missing.
		String CASServerAddress = "";
		String m_connectData = m_providerUserData.getString(CONNECT_DATA, null);
        if(m_connectData != null) {
        	JSONObject jsonConnectData = new JSONObject(m_connectData);
        	CASServerAddress = jsonConnectData.getString(CAS_SERVER_ADDRESS);
        }	
        return CASServerAddress;
	}
	
	/**
	 * Get current device token from shared preferences
	 * @return device token
	 */
	public String getCurrentDeviceTokenFromSharedPref() {
		String currentDeviceToken = PreferenceManager.getDefaultSharedPreferences(m_context)
                .getString(CURRENT_DEVICE_TOKEN, null);
		return currentDeviceToken;
	}
	
	/**
	 * If true, device is already registered with CAS
	 * @return if device is already registered CAS
	 */
	public boolean isRegisteredWithCAS() {	
		// Uses the default preference file, not ProviderUserData. The value is false until
		// setRegisteredWithCas(true) is called.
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
        // commit writes synchronously before returning.
        edit.commit();
	}
	
	public InputStream getCASCertificate() throws FileNotFoundException {
		// Opens cascertificate.cer from the app's private files directory. It throws
		// FileNotFoundException if the file has not been stored, and the caller must close the
		// stream.
		InputStream cas_inputStream = new FileInputStream(m_context.getFileStreamPath("cascertificate.cer").getPath());
		return cas_inputStream;
	}
	
	public String getContexWebServerAddress() {
		return m_ContexWebServerAddress;
	}
	
	private void setContexWebServerAddress(String contexWebServerAddress) {
		m_ContexWebServerAddress = contexWebServerAddress;
	}
	
	public String getCASServerAddress() {
		return m_CASServerAddress;
	}
	
	private void setCASServerAddress(String casServerAddress) {
		m_CASServerAddress = casServerAddress;
	}
	
	/**
	 * Send UserDef info
	 * @return whether UserDef info should be sent
	 * @throws JSONException
	 */
	public boolean sendUserDef() throws JSONException, NullPointerException {
		// Returns false only when connectData is absent; if the key is missing, JSONException is
		// thrown instead.
		String m_connectData = m_providerUserData.getString(CONNECT_DATA, null);
        if(m_connectData == null) { return false; }
    	JSONObject jsonConnectData = new JSONObject(m_connectData);
    	return jsonConnectData.getBoolean("sendUserDef");
	}
	
	/**
	 * Send DisplayName info
	 * @return whether the display name should be sent
	 * @throws JSONException
	 */
	public boolean sendDisplayName() throws JSONException, NullPointerException {
		String m_connectData = m_providerUserData.getString(CONNECT_DATA, null);
        if(m_connectData == null) { return false; }
    	JSONObject jsonConnectData = new JSONObject(m_connectData);
    	return jsonConnectData.getBoolean("sendDisplayName");
	}
	
	/**
	 * Unicode enabled info
	 * @return whether unicode is enabled
	 * @throws JSONException
	 */
	public boolean unicodeEnabled() throws JSONException, NullPointerException {
		String m_connectData = m_providerUserData.getString(CONNECT_DATA, null);
        if(m_connectData == null) { return false; }
    	JSONObject jsonConnectData = new JSONObject(m_connectData);
    	return jsonConnectData.getBoolean("unicodeEnabled");
	}
}
