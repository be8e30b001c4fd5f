/*
 * Gates the app behind a four-character passcode and also runs the flows that set or change it.
 * Every entry goes through the text watcher, which hands off to either the unlock check or
 * ChangeProcess, depending on intent extras read once in InitPasscode. The passcode is stored
 * AES-encrypted under PREF_PASSCODE_CHANGE in the PREF_TEXTHYDE preferences, next to the
 * PREF_PASSCODE_USE flag, and each check decrypts the stored value with aeskey to compare. Setting
 * a passcode takes two matching entries, and with CHANGE_PASSCODE the current passcode must be
 * entered first.
 */
package com.dalsabex.hydetext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.scottyab.aescrypt.AESCrypt;

import java.security.GeneralSecurityException;

import org.lcsky.SVProgressHUD;

public class ActivityPasscode extends ActionBarActivity {
	private final static String TAG = "ActivityPasscode";
	
	protected Application mApplication;
	Context mContext;
	EditText etPasscode;
	TextView tvDescription;
	
	boolean bChangePasscode;
	/**
	 * Stays false until the current passcode has been confirmed; a NEW_PASSCODE request starts it
	 * as true.
	 */
	boolean bChangePasscodeVerified;
	/**
	 * Counts failures, including retype mismatches, and WrongPasscode resets it to zero when it
	 * reaches MAX_PASSCODE_TRY_COUNT.
	 */
	int mPasscodeTryCount;
	int MAX_PASSCODE_TRY_COUNT = 5;
	
	/**
	 * Holds the first entry while the retype is awaited; null means the two-entry sequence starts
	 * over.
	 */
	String[] mChangePasscode;
	
	/**
	 * Used both to encrypt on save and to decrypt on check, so stored passcodes only compare
	 * correctly while this value is unchanged.
	 */
	String aeskey = "AES_KEY_PLACEHOLDER";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passcode);
		
		mApplication = (Application) getApplicationContext();
		
		mContext = this;
		
		Log.d(TAG, "Open Passcode : " + getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getBoolean("PREF_PASSCODE_USE", false));
		
		// The flag is on but nothing is stored, so there is nothing to unlock against. The flag is
		// switched off and the screen closes. finish() does not return early, so InitPasscode
		// still runs.
		if (getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getBoolean("PREF_PASSCODE_USE", false) == true
				&& getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getString("PREF_PASSCODE_CHANGE", "").equals("")) {
			// Passcode use is on but no passcode is stored
			
			// Force Reset passcode use to false. 
			getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).edit().putBoolean("PREF_PASSCODE_USE", false).commit();
			Log.d(TAG, "Passcode is not set : " + getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getBoolean("PREF_PASSCODE_USE", false));
			finish();
		}
		
		InitPasscode();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mApplication.bind();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mApplication.unbind();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mApplication.SetCurrentContext(mContext);
	}
	
	private TextWatcher mTextChangeListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Acts on the fourth character, so typing "1234" triggers a check at the moment the 4
			// is entered.
			if (s.length() >= 4) {	
				String passcode = s.toString();
				// Clearing re-enters this callback with length 0, which the check above ignores,
				// so every attempt starts from an empty field.
				s.clear();
				
				if (bChangePasscode) {	// Change Passcode process
					ChangeProcess(passcode);
				}
				else {	// Normal check passcode process 					
					
					String correctPasscode = mContext.getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE)
							.getString("PREF_PASSCODE_CHANGE", "");
					// If no passcode is stored, the screen unlocks without any comparison.
					if (correctPasscode == null || correctPasscode.equals("")) {
						UnlockPasscode();
					}
					else {
						try {
							if (passcode.equals(AESCrypt.decrypt(aeskey, correctPasscode))) {
								UnlockPasscode();
							}
							else {
								WrongPasscode(true);
							}
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
					}
				}
			}	
		}
	};
	
	private void InitPasscode() {
		if (SVProgressHUD.getEnabled()) SVProgressHUD.dismiss(this);
		
		etPasscode = (EditText) findViewById(R.id.et_passcode);
		tvDescription = (TextView) findViewById(R.id.tv_passcode_desc);
		
		etPasscode.addTextChangedListener(mTextChangeListener);
		etPasscode.setFocusable(true);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// Either extra switches to the set/change flow. Only CHANGE_PASSCODE requires the old
		// passcode to be verified first.
		bChangePasscode = getIntent().getBooleanExtra("NEW_PASSCODE", false) || getIntent().getBooleanExtra("CHANGE_PASSCODE", false);
		
		if (bChangePasscode) {
			if (getIntent().getBooleanExtra("CHANGE_PASSCODE", false)) {
				bChangePasscodeVerified = false;
			}
			else {
				bChangePasscodeVerified = true;	// Do not need to verify previous passcode 
			}
			tvDescription.setText(getResources().getString(bChangePasscodeVerified ? R.string.passcode_change_type : R.string.passcode_change_type_current));
		}
		else {
			tvDescription.setText(getResources().getString(R.string.passcode_desc));
		}
		
	}
	
	/**
	 * The flag suppresses the generic toast for callers that show their own message, such as a
	 * retype mismatch.
	 */
	private void WrongPasscode(boolean bWrongCountCheck) {
		if (bWrongCountCheck) {
			Toast.makeText(mContext, getResources().getString(R.string.passcode_wrong), Toast.LENGTH_SHORT).show();
		}

		mPasscodeTryCount++;
		
		// On the fifth failure this logs and resets the count, so it fires again on the tenth and
		// every fifth failure after that.
		if (mPasscodeTryCount >= MAX_PASSCODE_TRY_COUNT) {
			Log.d(TAG, "Passcode wrong.. " + mPasscodeTryCount);
			
			mPasscodeTryCount = 0;
		}
		
		Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
        // Holds the calling thread for the same 500 ms as the vibration.
        try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
	
	private void ChangeProcess(String passcode) {
		if (!bChangePasscodeVerified) {
			String correctPasscode = mContext.getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE)
					.getString("PREF_PASSCODE_CHANGE", "0000");
			try {
				if (passcode.equals(AESCrypt.decrypt(aeskey, correctPasscode))) {
					bChangePasscodeVerified = true;
					tvDescription.setText(getResources().getString(R.string.passcode_change_type));
				}
				else {
					WrongPasscode(true);
				}
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
		}
		else
		{
			if (mChangePasscode == null) {
				mChangePasscode = new String[2];	// Save change type and change retype value
				mChangePasscode[0] = "";	// Change 
				mChangePasscode[1] = "";	// Re-type
			}
			
			// A non-empty first slot means this entry is the retype and must be compared against
			// it.
			if (mChangePasscode[0].length() > 0) {	// Second passcode input
				if (!mChangePasscode[0].equals(passcode)) {
					// On a mismatch, dropping the array forces a fresh first entry instead of
					// another retype attempt.
					mChangePasscode = null;
					tvDescription.setText(getResources().getString(R.string.passcode_change_type));
					Toast.makeText(mContext, getResources().getString(R.string.passcode_change_not_matched), Toast.LENGTH_SHORT).show();
					WrongPasscode(false);
				}
				else {
					// Stored encrypted, as the checks above decrypt it.
					try {
						UTILS.SetPreference(mContext, "PREF_PASSCODE_CHANGE", AESCrypt.encrypt(aeskey, passcode));
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					}
					
					Log.d(TAG, "Passcode Changed");
					
					// The flag is enabled only after a matched pair has been saved, which keeps
					// the onCreate rule that the flag stays on only with a stored passcode.
					getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).edit().putBoolean("PREF_PASSCODE_USE", true).commit();	// Passcode use 	
					
					FinishWithKeyboardDown();
				}
			}
			else {
				// First passcode input
				mChangePasscode[0] = passcode;
				tvDescription.setText(getResources().getString(R.string.passcode_change_retype));
			}
		}
	}
	
	private void UnlockPasscode() {
		FinishWithKeyboardDown();
	}
	
	private void FinishWithKeyboardDown() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPasscode.getWindowToken(), 0);
        
        finish();
	}
	
	@Override
	public void onBackPressed() {
		// In plain unlock mode super is not called, so back does nothing and the screen cannot be
		// dismissed without the passcode.
		if (bChangePasscode) {
			// Cancelling a first-time setup turns passcode use off and returns RESULT_OK with the
			// launching intent. Cancelling a change just closes and leaves the old passcode in
			// place.
			if (getIntent().getBooleanExtra("NEW_PASSCODE", false)) {
				getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).edit().putBoolean("PREF_PASSCODE_USE", false).commit();	// New passcode canceled, passcode use off
				
				Intent intent = getIntent();
				setResult(Activity.RESULT_OK, intent);
			}
			
			Toast.makeText(mContext, "Passcode chage canceled.", Toast.LENGTH_SHORT).show();
			FinishWithKeyboardDown();
		}
	}
}
