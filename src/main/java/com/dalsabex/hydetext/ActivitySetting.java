/*
 * Shows the stored settings every time the screen resumes and lets each row change one of them.
 * Rescue mail, area code and log out go through SaveOnServer, which raises the progress HUD and
 * runs the HerokuManager request on a new thread. The listener built by WhenSaved takes the HUD
 * down and, only on success, runs follow-up work on the UI thread, so a preference changes locally
 * only after the server accepted it. The passcode rows hand their work to ActivityPasscode
 * instead, and the refresh on resume picks up whatever that screen stored.
 */
package com.dalsabex.hydetext;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.lcsky.SVProgressHUD;

/**
 * One row per setting: passcode lock, passcode change, rescue e-mail, sender area code and log
 * out. Log out comes back to the room list as RESULT_SETTING = LOGOUT; Back returns no result.
 */
public class ActivitySetting extends ActionBarActivity {
    /**
     * Request code for ActivityAreacode, matched in onActivityResult.
     */
    private static final int AREACODE = 1;

    protected Application mApplication;
    /**
     * This activity, kept for the anonymous listeners and runnables that need a Context, some of
     * which run off the UI thread.
     */
    Context mContext;

    CheckBox cbPasscode;
    TextView tvRescueMail;
    TextView tvAreacode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mApplication = (Application) getApplicationContext();
        mContext = this;

        Toolbar actionBarToolBar = (Toolbar) findViewById(R.id.tb_setting);
        setSupportActionBar(actionBarToolBar);

        cbPasscode = (CheckBox) findViewById(R.id.cb_setting_passcode);
        tvRescueMail = (TextView) findViewById(R.id.tv_setting_rescue_mail);
        tvAreacode = (TextView) findViewById(R.id.tv_setting_areacode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound here and unbound in onStop, so the two calls stay paired over every visible period
        // of this screen.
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
        // Refreshing on resume shows values changed by ActivityPasscode or by a save that finished
        // while the screen was away.
        ShowSettings();
    }

    private void ShowSettings() {
        SharedPreferences sp = getSharedPreferences(PREFERENCE.FILE_NAME, MODE_PRIVATE);
        cbPasscode.setChecked(sp.getBoolean(PREFERENCE.PASSCODE_USE, false));
        tvRescueMail.setText(getString(R.string.setting_rescue_mail, sp.getString(PREFERENCE.PASSCODE_RESCUE, "")));
        // "000" is the default when no area code is stored, and it is shown as the default label
        // instead of as digits.
        String areacode = sp.getString(PREFERENCE.AREACODE_FROM_LIST, "000");
        tvAreacode.setText(getString(R.string.setting_areacode, areacode.equals("000") ? getString(R.string.pref_areacode_from_default) : areacode));
    }

    /**
     * Turning the lock on asks for a new passcode, typed twice; ActivityPasscode then turns it on.
     */
    public void OnClickPasscodeUse(View view) {
        // The checkbox has already toggled when the click arrives, so isChecked is the new state.
        // Turning the lock on writes nothing here, so if ActivityPasscode is left without
        // finishing, the next onResume resets the box from the stored false.
        if (cbPasscode.isChecked()) {
            Intent intent = new Intent(mContext, ActivityPasscode.class);
            intent.putExtra(ACTIVITY_EXTRA.NEW_PASSCODE, true);
            startActivity(intent);
        } else {
            // SetPreference parses this string into a boolean for PASSCODE_USE, the type its
            // readers expect.
            UTILS.SetPreference(mContext, PREFERENCE.PASSCODE_USE, "false");
        }
    }

    public void OnClickChangePasscode(View view) {
        // Only acts while the lock is on; with the box unchecked the click does nothing.
        if (cbPasscode.isChecked()) {
            Intent intent = new Intent(mContext, ActivityPasscode.class);
            intent.putExtra(ACTIVITY_EXTRA.CHANGE_PASSCODE, true);
            startActivity(intent);
        }
    }

    public void OnClickRescueMail(View view) {
        final EditText etMail = new EditText(mContext);
        etMail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Prefilled with the current rescue mail so the user edits rather than retypes it.
        etMail.setText(getSharedPreferences(PREFERENCE.FILE_NAME, MODE_PRIVATE).getString(PREFERENCE.PASSCODE_RESCUE, ""));
        new AlertDialog.Builder(mContext)
                .setView(etMail)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read on the UI thread before the request moves to a
                        // background thread.
                        final String mail = etMail.getText().toString();
                        SaveOnServer(new Runnable() {
                            public void run() {
                                // SavedListener writes PASSCODE_RESCUE only once the server
                                // reports success, and a failure leaves the old value in place.
                                HerokuManager.instance().SaveRescueMail(mail, SavedListener(PREFERENCE.PASSCODE_RESCUE, mail));
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void OnClickAreacode(View view) {
        Intent intent = new Intent(mContext, ActivityAreacode.class);
        // GetCurrentCountry returns "US" when no stored or selected country matches, so the picker
        // always gets a code.
        intent.putExtra(ACTIVITY_EXTRA.AREACODE_COUNTRY_CODE, UTILS.GetCurrentCountry(mContext, "CODE"));
        startActivityForResult(intent, AREACODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves both the server and the stored area code unchanged.
        if (requestCode == AREACODE && resultCode == RESULT_OK) {
            final String country = data.getStringExtra(ACTIVITY_EXTRA.AREACODE_COUNTRY_CODE);
            final String areacode = data.getStringExtra(ACTIVITY_RESULT.SETTING_AREACODE);
            SaveOnServer(new Runnable() {
                public void run() {
                    // The country goes to the server but only the area code is stored locally,
                    // under AREACODE_FROM_LIST.
                    HerokuManager.instance().SaveCountryArea(country, areacode, SavedListener(PREFERENCE.AREACODE_FROM_LIST, areacode));
                }
            });
        }
    }

    public void OnClickLogout(View view) {
        SaveOnServer(new Runnable() {
            public void run() {
                HerokuManager.instance().Logout(WhenSaved(new Runnable() {
                    public void run() {
                        // The intent that started this screen is reused to carry the result back.
                        Intent intent = getIntent();
                        intent.putExtra(ACTIVITY_RESULT.SETTING, RESULT_CODE.LOGOUT);
                        // The result is set only inside the success path of WhenSaved, so a failed
                        // logout shows a toast and stays on this screen.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }));
            }
        });
    }

    /**
     * Runs the server call off the UI thread behind the progress HUD.
     */
    private void SaveOnServer(final Runnable request) {
        // The HUD is shown before the thread starts, so it is up even if the request completes at
        // once.
        SVProgressHUD.showInView(mContext, getResources().getString(R.string.progress_loading), true);
        new Thread(request).start();
    }

    /**
     * Stores the value under its preference once the server has saved it.
     */
    private HerokuManager.OnCompleteListener SavedListener(final String key, final String value) {
        return WhenSaved(new Runnable() {
            public void run() {
                // Writing first and then redrawing makes the row show the value that was just
                // saved.
                UTILS.SetPreference(mContext, key, value);
                ShowSettings();
            }
        });
    }

    /**
     * Takes the HUD down; on success runs then on the UI thread, else says the setting was not saved.
     */
    private HerokuManager.OnCompleteListener WhenSaved(final Runnable then) {
        return new HerokuManager.OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, JSONObject object) {
                // Dismissed on both outcomes. MakeToast posts to the main looper, so it works from
                // whichever thread HerokuManager completes on.
                SVProgressHUD.dismiss(mContext);
                if (!bSuccess) {
                    UTILS.MakeToast(mContext, getResources().getString(R.string.error_setting_save));
                    return;
                }
                // then touches views and preferences, so it is posted to the UI thread rather than
                // run on the caller's thread.
                runOnUiThread(then);
            }
        };
    }
}
