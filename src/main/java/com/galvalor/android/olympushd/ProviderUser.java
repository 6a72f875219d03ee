/*
 * Screen where the user edits name, company, provider code and passcode, themed from the colors
 * ProviderData captured when the activity was created. Saving first writes the passcode fields to
 * the ProviderUserData preferences, then compares the entered provider code and passcodes with the
 * values stored before. A change clears the CAS registration flag, starts a CAS unregister request
 * when a CAS address is stored, and starts a RequestTask lookup of the provider code with this
 * activity as its result listener. With no change, saveSuccess stores name and company and closes
 * the screen. While no provider ID is stored, the close button is hidden and Back goes to the home
 * screen.
 */
package com.galvalor.android.olympushd;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderUser extends AppCompatActivity implements RequestTask.RequestTaskResult, CASTask.CASTaskResult {
	private Toolbar m_toolbar;
	private TextView m_textView_name;
	private TextView m_textView_company;
	private TextView m_textView_providerCode;
	private TextView m_textView_passcode;
	private TextView m_textView_pin;
	/**
	 * Opened in onCreate using the ProviderUserData string resource as the file name.
	 */
	private SharedPreferences m_providerUserData;
	public static final String CURRENT_DEVICE_TOKEN = "CurrentDeviceToken";
	public static final String PREVIOUS_DEVICE_TOKEN = "PreviousDeviceToken";
	ProviderData m_providerData;
	
	/**
	 * True between onResume and onPause; both alert dialogs are shown only while it is set, so a
	 * failure reported while paused shows nothing.
	 */
	private boolean isInFront;
	
	private final String NAME = "name";
	private final String COMPANY = "company";
	private final String ID = "id";
	private final String CODE = "code";
	private final String HOSTPASSCODE = "hostPasscode";
	private final String SONEXISCONFID = "sonexisConfID";
	private final String CONNECT_DATA = "connectData";
	private final String SONEXIS = "sonexisconfmgr";
	/**
	 * Replaced with a freshly parsed connectData on each getProviderID or
	 * getProviderCodeFromSharedPref call.
	 */
	private JSONObject m_connectData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_providerData = new ProviderData(this);
		// Colors come from the snapshot ProviderData took at construction, so connectData written
		// later while this activity runs does not recolor it.
		getWindow().getDecorView().setBackgroundColor(m_providerData.getBackgroundColor());
		setContentView(R.layout.activity_provider_user);
		m_textView_name = (TextView)findViewById(R.id.name);
		m_textView_company = (TextView)findViewById(R.id.company);
		m_textView_providerCode = (TextView)findViewById(R.id.provider);
		m_textView_passcode = (TextView)findViewById(R.id.passcode);
		if("olympushd".equals(SONEXIS)) {
			m_textView_passcode.setHint(getResources().getString(R.string.sonexis_confID));
			m_textView_pin = (TextView)findViewById(R.id.pin);
			m_textView_pin.setVisibility(View.VISIBLE);
		}	
		m_providerUserData = getApplicationContext().getSharedPreferences(getResources()
				.getString(R.string.ProviderUserData), MODE_PRIVATE);
		// When connectData is absent, malformed or has no id, the close button is hidden and Save
		// is relabeled Continue.
		if(getProviderID() == null) {
			Button btn_cancel = (Button)findViewById(R.id.btn_close);
			Button btn_save = (Button)findViewById(R.id.btn_save);
			btn_cancel.setVisibility(View.INVISIBLE);
			btn_save.setText(getResources().getString(R.string._continue));
		}
		setupToolbar();
		// Reads m_providerUserData, so it must run after the assignment above.
		preloadSavedData();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Window.setStatusBarColor exists only from API 21.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {	
			getWindow().setStatusBarColor(m_providerData.getStatusBarColor());
		}
		m_toolbar.setBackgroundColor(m_providerData.getPrimaryColor());
		m_toolbar.setTitleTextColor(m_providerData.getBtnTextColor());
		// SRC_ATOP tints every ImageButton child of the toolbar with the button-text color.
		PorterDuffColorFilter colorFilter
        	= new PorterDuffColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_ATOP);
		for (int i = 0; i < m_toolbar.getChildCount(); ++i) {
		    View v = m_toolbar.getChildAt(i);
		    if (v instanceof ImageButton) {
		        ((ImageButton)v).setColorFilter(colorFilter);
		    }
		}
		Drawable drawableClear = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_clear_white);
		drawableClear.setColorFilter(m_providerData.getBtnTextColor(), PorterDuff.Mode.SRC_IN);
		Button btn_Save = (Button)findViewById(R.id.btn_save);
		btn_Save.setTextColor(m_providerData.getBtnTextColor());
		EditText name = (EditText)findViewById(R.id.name);
		name.setTextColor(m_providerData.getInactiveColor());
		EditText company = (EditText)findViewById(R.id.company);
		company.setTextColor(m_providerData.getInactiveColor());
		EditText providercode = (EditText)findViewById(R.id.provider);
		providercode.setTextColor(m_providerData.getInactiveColor());
		EditText passcode = (EditText)findViewById(R.id.passcode);
		passcode.setTextColor(m_providerData.getInactiveColor());
		// setBackgroundTintList needs API 21, so older devices keep the default field underline
		// tint.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		name.setBackgroundTintList(ColorStateList.valueOf(m_providerData.getSecondaryColor()));
		company.setBackgroundTintList(ColorStateList.valueOf(m_providerData.getSecondaryColor()));
		providercode.setBackgroundTintList(ColorStateList.valueOf(m_providerData.getSecondaryColor()));
		passcode.setBackgroundTintList(ColorStateList.valueOf(m_providerData.getSecondaryColor()));
		}
		if("olympushd".equals(SONEXIS)) {
			EditText pin = (EditText)findViewById(R.id.pin);
			pin.setTextColor(m_providerData.getInactiveColor());
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				pin.setBackgroundTintList(ColorStateList.valueOf(m_providerData.getSecondaryColor()));
			}
		}
		
	}
	
	private void setupToolbar() {
		m_toolbar = (Toolbar)findViewById(R.id.toolbar_ProviderUser);
		// The title is cleared on both the Toolbar and the support action bar, so no title text
		// shows.
		m_toolbar.setTitle(null);
		Button btnClose = (Button)findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button btnSave = (Button)findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("Save clicked");
				clickSave(v);
			}
		});
		setSupportActionBar(m_toolbar);
		getSupportActionBar().setTitle(null);
		
	}
	
	public void clickSave(View view) {
		
		boolean isPasscodefieldChanged = false;
		// Read before saveDataInPreferencesWithProviderCode overwrites them with the fields.
		String confID_preference = m_providerData.getSonexisConfID();
		String passCode_preference = m_providerData.getHostPasscode();
		
		// The passcode fields are written to preferences before the checks below, so they stay
		// stored even when the provider code check then fails.
		if(saveDataInPreferencesWithProviderCode()) {
			String providerCode = m_textView_providerCode.getText().toString().trim();
			// An empty provider code goes straight to the failure alert without any network
			// request.
			if(providerCode.equals("")) {
				saveFailure(null);
				return;
			}
			if("olympushd".equals(SONEXIS)) {
				if(m_textView_passcode.getText().toString().trim().equals("")) {
					showConfIDAlert();
					return;
				}
				// equalsIgnoreCase(null) returns false, so an entered value with nothing stored
				// counts as a change.
				if(!m_textView_passcode.getText().toString().trim().equalsIgnoreCase(confID_preference)) {
					isPasscodefieldChanged = true;
				}
				if(!m_textView_pin.getText().toString().trim().equalsIgnoreCase(passCode_preference)) {
					isPasscodefieldChanged = true;
				}
			}
			else {
				// A typed passcode compared against no stored passcode also counts as changed.
				if(!m_textView_passcode.getText().toString().trim().equalsIgnoreCase(passCode_preference)) {
					isPasscodefieldChanged = true;
				}
			}
			// provider code or passcode differs from the stored preferences
			if(!providerCode.equalsIgnoreCase(getProviderCodeFromSharedPref()) 
					|| isPasscodefieldChanged) {
				// The flag is cleared before the unregister request starts, so it stays false
				// whatever that request's outcome.
				m_providerData.setRegisteredWithCas(false);
				try {	
					// Any exception in this block, such as a missing CAS key or certificate file,
					// is caught and ignored, so the provider lookup below still runs.
					String casIPAddress = m_providerData.getCASServerAddressFromSharedPref();
					if(!casIPAddress.isEmpty()) {
				    	// Unregisters using the passcode stored before this save and the current
				    	// device token.
				    	CASTask casTask = new CASTask(getApplicationContext(), 
		            		null,
		            		m_providerData.getCASCertificate(),
		            		"https://" + casIPAddress + "/unregister",
		            		passCode_preference,
		            		m_providerData.getCurrentDeviceTokenFromSharedPref()
		            		);
	            		casTask.execute();
					} 	
				} catch (Exception e) {}
	        	// The raw providerdbaws resource is passed to RequestTask as its certificate
	        	// stream.
	        	InputStream providerCertificate = this.getApplicationContext().getResources()
	                    .openRawResource(R.raw.providerdbaws);
		        RequestTask requestTask = new RequestTask(getApplicationContext(), this, providerCertificate);
		        // Looks up the entered provider code, with this activity as the result listener.
		        requestTask.execute(providerCode, null);
			}
			else {
				// Nothing changed, so name and company are saved without contacting any server.
				saveSuccess();
			}
		}
	}

	@Override
	public void saveSuccess() {
		String name = m_textView_name.getText().toString().trim();
		String company = m_textView_company.getText().toString().trim();
		SharedPreferences.Editor editor = m_providerUserData.edit();
		// A blank field removes its key rather than storing an empty string, so later reads return
		// null.
		if(name.isEmpty()) {
			editor.remove(NAME);
		} 
		else {
			editor.putString(NAME, name);
		}
		if(company.isEmpty()) {
			editor.remove(COMPANY);
		}
		else {
			editor.putString(COMPANY, company);
		}
		// Committed synchronously before the values are read back for the crash-report keys.
		editor.commit();
		// Crash reports get the values just committed plus the id and code parsed from
		// connectData; any of them may be null.
		Crashlytics.setString(NAME, m_providerUserData.getString(NAME, null));
		Crashlytics.setString(COMPANY, m_providerUserData.getString(COMPANY, null));																				
		Crashlytics.setString(ID, getProviderID());
		Crashlytics.setString(CODE, getProviderCodeFromSharedPref());
		finish();
	}

	@Override
	public void saveFailure(Exception ex) {
		showAlertSaveFailure();	
	}
	
	@Override
	public void casRequestFailure(Exception ex) {}
	
	@Override
	public void casRequestSuccess(String requestType) {}
	
	/**
	 * Writes the form's passcode fields to ProviderUserData, removing the key for a blank field;
	 * returns performSave, which this method never changes from true.
	 */
	private boolean saveDataInPreferencesWithProviderCode()	{
		boolean performSave = true;
		if("olympushd".equals(SONEXIS)) {
			String sonexisConfID = m_textView_passcode.getText().toString().trim();
			String pin = m_textView_pin.getText().toString().trim();
			
			SharedPreferences.Editor sonexisEditor = m_providerUserData.edit();
			if(sonexisConfID.isEmpty()) {
				sonexisEditor.remove(SONEXISCONFID);
			}
			else {
				sonexisEditor.putString(SONEXISCONFID, sonexisConfID);
			}
			if(pin.isEmpty()) {
				sonexisEditor.remove(HOSTPASSCODE);
			}
			else {
				// The PIN is stored under the hostPasscode key, which is why clickSave compares it
				// with getHostPasscode.
				sonexisEditor.putString(HOSTPASSCODE, pin);
			}
			sonexisEditor.commit();
		}
		else {
			String passcode = m_textView_passcode.getText().toString().trim();
			SharedPreferences.Editor editor = m_providerUserData.edit();
			if(passcode.isEmpty()) {
				editor.remove(HOSTPASSCODE);
			}
			else {
				editor.putString(HOSTPASSCODE, passcode);
			}
			editor.commit();
		}
		return performSave;
	}
	
	/**
	 * setText(null) shows an empty field, so an absent key leaves its field blank.
	 */
	private void preloadSavedData() {
		String name = m_providerUserData.getString(NAME, null);
		String company = m_providerUserData.getString(COMPANY, null);
		m_textView_name.setText(name);
		m_textView_company.setText(company);
		m_textView_providerCode.setText(getProviderCodeFromSharedPref());
		if("olympushd".equals(SONEXIS)) {
			String sonexisConfID = m_providerUserData.getString(SONEXISCONFID, null);
			String pin = m_providerUserData.getString(HOSTPASSCODE, null);	
			m_textView_passcode.setText(sonexisConfID);
			m_textView_pin.setText(pin);	
		}
		else {
			String passcode = m_providerUserData.getString(HOSTPASSCODE, null);
			m_textView_passcode.setText(passcode);
		}
	}
	
	private void showAlertSaveFailure() {
		// Shown only while the activity is resumed.
		if(isInFront) 
		{
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		    alertDialog.setTitle(getResources().getString(R.string.select_a_provider));
		    alertDialog.setMessage(getResources().getString(R.string.alert_provider_code));
		    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), 
		    		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		        }
		    });
		    alertDialog.show();
		}
	}

	private void showConfIDAlert() {
		if(isInFront) {
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		    alertDialog.setTitle(getResources().getString(R.string.sonexis_enter_confID));
		    alertDialog.setMessage(getResources().getString(R.string.sonexis_alert_confID_required));
		    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), 
		    		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		        }
		    });
		    alertDialog.show();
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
	
	@Override
	public void onBackPressed() {
		// Without a provider ID, Back opens the home screen instead of finishing, so this activity
		// is not closed.
		if(getProviderID() == null) {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
		}
		else
		super.onBackPressed();
	}
	
	/**
	 * Parses connectData on each call; an absent or malformed connectData, or one with no id,
	 * yields null.
	 */
	private String getProviderID() {
		String providerID = null;
		String jsonConnectData = m_providerUserData.getString(CONNECT_DATA, null);
		try {
			m_connectData = new JSONObject(jsonConnectData);
			providerID = m_connectData.getString(ID);
		}
		catch(JSONException | NullPointerException e) {}
		return providerID;
	}
	
	/**
	 * Returns null in the same cases, and clickSave treats a null stored code as a mismatch.
	 */
	private String getProviderCodeFromSharedPref() {
		String providerCode = null;
		String jsonConnectData = m_providerUserData.getString(CONNECT_DATA, null);
		try {
			m_connectData = new JSONObject(jsonConnectData);
			providerCode = m_connectData.getString(CODE);
		}catch(JSONException | NullPointerException e) {}
		return providerCode;
	}
}
