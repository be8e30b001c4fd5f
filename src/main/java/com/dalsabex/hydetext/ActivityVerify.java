/*
 * Walks a user through phone verification. On creation it fetches the selectable regions from
 * HerokuManager on a new thread. The user then picks a region, enters a number and confirms it,
 * and a code request returns an sid that the code dialog sends back with the typed code. A
 * successful check stores the returned user data in USER_INFO and preferences, shows the agreement
 * dialog, and ends the activity with RESULT_OK and a RESULT_CERT extra. Results that touch views
 * are posted with runOnUiThread, and dialog buttons ignore taps while the SVProgressHUD is
 * showing.
 */
package com.dalsabex.hydetext;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lcsky.SVProgressHUD;

/**
 * Verification including phone number verify and etc.
 */
public class ActivityVerify extends ActionBarActivity {

    static final String TAG = "ActivityVerify";

    EditText mPhoneNumber;
    EditText mVerificationCode;
    /**
     * mCountryNumber is the dialing prefix placed after "+" in the number sent for verification;
     * mCountryCode is shown in the region view and mCountryName is saved to preferences on
     * success.
     */
    String mCountryNumber, mCountryCode, mCountryName;

    Context mContext;
    /**
     * Code-entry dialog, kept so a resend can replace it and a successful check can dismiss it.
     */
    Dialog VerificationDialog;

    /**
     * Id returned by the last successful code request; VerifyCodeSend sends it back with the code,
     * so a resend that succeeds replaces it.
     */
    String sid;
    /**
     * Number as sent with the code request ("+prefix typed") and the typed code; VerifyCodeSend
     * reuses the number stored by the last code request rather than reading the field again.
     */
    String mPassPhoneNumber, mPassCode;

    /**
     * Texts for the agreement dialog: resource defaults set in onCreate, replaced by the server's
     * agreement block in SetUserInfo.
     */
    String mAgreementBtnAgree;
    String mAgreementBtnView;
    String mAgreementMessage;
    String mAgreementDetail;

    /**
     * Regions from the server; null until MakeAuthCountries fills it, and the chooser falls back
     * to a resource list while it is null.
     */
    ArrayList<AUTHENTICATION> authCountries;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify);

        mContext = this;

        Toolbar actionBarToolBar = (Toolbar) findViewById(R.id.tb_verify);
        setSupportActionBar(actionBarToolBar);

        // Stays "1" until the server's default region or the user's pick in the chooser sets it.
        mCountryNumber = "1";
        mPhoneNumber = (EditText) findViewById(R.id.et_login_cert_phone_number);
        mPhoneNumber.setFocusableInTouchMode(true);
        mPhoneNumber.setFocusable(true);
        mPhoneNumber.requestFocus();
        // The watcher inserts formatting characters as digits are typed, so the text that is
        // checked and sent may contain them.
        mPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mAgreementBtnAgree = getResources().getString(R.string.button_agree);
        mAgreementBtnView = getResources().getString(R.string.button_view);
        mAgreementMessage = getResources().getString(R.string.message_agreement);
        // The detail stays empty until the server supplies one.
        mAgreementDetail = "";

        // Dismissed when the region request answers. On failure the error toast is shown too.
        SVProgressHUD.showInView(mContext, getResources().getString(R.string.progress_loading), true);

        // The region request starts on a new thread so onCreate returns while it runs.
        new Thread() {
            public void run() {
                HerokuManager.instance().RequestVerificationRegion(new HerokuManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, JSONObject object) {
                        // On failure the message comes from error.message in the response; a null
                        // response leaves only the dismissed HUD, and a missing error object is
                        // caught and logged.
                        if(!bSuccess) {
                            SVProgressHUD.dismiss(mContext);
                            if(object != null) {
                                try {
                                    String message = object.getJSONObject("error").optString("message");
                                    UTILS.MakeToast(mContext, message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Log.d(TAG, "Verification Regions response : " + object);

                            // The region list sits at data.authentication.countries in the
                            // response.
                            JSONObject dataObject = object.optJSONObject("data");
                            MakeAuthCountries(dataObject.optJSONObject("authentication"));

                            SVProgressHUD.dismiss(mContext);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up button closes the screen without setting a result, so the caller gets the
        // platform default, RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the region list from the server's countries array and adopts the entry marked
     * default as the current region. An empty array returns early, leaving the list, the chosen
     * region and the shown code untouched.
     */
    private void MakeAuthCountries(JSONObject authData)
    {
        JSONArray countries = authData.optJSONArray("countries");
        if(countries.length() == 0) {
            return;
        }

        // When COUNTRY_INFO.authentications already exists it is cleared and refilled in place, so
        // that shared list sees the new entries; when it is null a new list is used here and the
        // static field stays null.
        authCountries = COUNTRY_INFO.authentications;
        if(authCountries == null) {
            authCountries = new ArrayList<>();
        } else {
            authCountries.clear();
        }

        for(int i=0;i<countries.length();i++) {
            AUTHENTICATION auth = new AUTHENTICATION();
            auth.code = countries.optJSONObject(i).optString("code");
            auth.name = countries.optJSONObject(i).optString("name");
            // The prefix arrives as a number and is kept as text, e.g. 44 becomes "44"; a missing
            // prefix gives optInt's 0, so "0".
            auth.prefix = String.valueOf(countries.optJSONObject(i).optInt("prefix"));
            // Entries without a default key are not selected; if several are marked default, the
            // last one sets the current region.
            auth.selected = countries.optJSONObject(i).has("default") ? countries.optJSONObject(i).optBoolean("default") : false;
            if(auth.selected) {
                mCountryNumber = auth.prefix;
                mCountryCode = auth.code;
                mCountryName = auth.name;
            }
            // Every server entry is made selectable, so the chooser's area_selectable check passes
            // for all of them.
            auth.area_selectable = true;

            authCountries.add(auth);
        }

        // Posted to the UI thread because this runs in the request callback. Shows null if no
        // entry was the default. The chooser builds its names again from the new entries.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                regions = null;
                TextView tv = (TextView)findViewById(R.id.iv_verify_regions);
                tv.setText(mCountryCode);
            }
        });
    }

    /**
     * Shows a short toast from any thread by posting it to the UI thread.
     */
    private void MakeToast(final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * On Click Submit button, check telephone number
     */
    public void OnClickSubmit(View v) {
        // Only emptiness is checked here; any typed text, including formatting characters, goes on
        // to the confirmation dialog.
        if(mPhoneNumber.getText().length() > 0) {
            CertAlertDialog();
        } else {
            ShowAlertDialog(getResources().getString(R.string.message_phone_number_error));
        }
    }

    /**
     * On Click Country text, choose country and show its code
     */
    public void OnClickChangeCountry(View v) {

        // Only a TextView opens the chooser, and the picked region's code is written back into
        // that view.
        if (v instanceof TextView) {
            final TextView tv = (TextView) v;

            // Without server data the names come from the country_arrays resource and are reloaded
            // on every open.
            if (authCountries == null) {
                regions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.country_arrays)));
            } else {
                // The name list is built once and cached until MakeAuthCountries refills
                // authCountries.
                if (regions == null) {
                    regions = new ArrayList<String>();
                    for (AUTHENTICATION auth : authCountries) {
                        regions.add(auth.name);
                    }
                }
            }

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);

            // Row indexes in the dialog follow the order of regions.
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_item, regions);
            builderSingle.setAdapter(arrayAdapter,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {

                            String strName = arrayAdapter.getItem(which);

                            // The tapped name is matched to the first entry with an equal name, so
                            // duplicate names resolve to the earliest entry. A match that is not
                            // selectable leaves the dialog open and changes nothing.
                            if (authCountries != null) {
                                Iterator<AUTHENTICATION> iterator = authCountries.iterator();
                                while (iterator.hasNext()) {
                                    AUTHENTICATION auth = iterator.next();
                                    if (strName.equals(auth.name)) {
                                        if (auth.area_selectable) {
                                            mCountryNumber = auth.prefix;
                                            mCountryCode = auth.code;
                                            mCountryName = auth.name;

                                            tv.setText(auth.code);
                                            dialog.dismiss();
                                        }
                                        break;
                                    }
                                }
                            } else {
                                if (tv != null) {
                                    // Fallback list: row 0 shows US and any other row shows CA,
                                    // both with prefix 1; mCountryCode and mCountryName are not
                                    // changed on this path.
                                    tv.setText(which == 0 ? "US" : "CA");
                                }

                                mCountryNumber = "1";
                                dialog.dismiss();
                            }
                        }
                    });
            builderSingle.show();
        }
    }

    /**
     * Asks the user to confirm the full number before requesting a code, e.g. prefix "1" and typed
     * "212-555-0100" show the resource message followed by " +1 212-555-0100". Only the yes button
     * continues; it shows the HUD and sends the request on a new thread.
     */
    private void CertAlertDialog() {
        String message = getResources().getString(R.string.message_certification_alret) + " +" + mCountryNumber + " " + mPhoneNumber.getText();
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        SVProgressHUD.showInView(mContext, getResources().getString(R.string.progress_certification), true);
                        new Thread() {
                            public void run() {
                                VerificationCodeRequestSend();
                            }
                        }.start();
                    }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Requests a code for the current region and typed number; it runs on a new thread from both
     * the confirmation dialog and the resend link.
     */
    private void VerificationCodeRequestSend() {
        mPassPhoneNumber = mPhoneNumber.getText().toString();
        // E.g. prefix "44" and typed "7700 900123" give "+44 7700 900123"; VerifyCodeSend later
        // sends this exact string with the code.
        mPassPhoneNumber = "+" + mCountryNumber + " " + mPassPhoneNumber;
        HerokuManager.instance().RequestCodeForNumber(mPassPhoneNumber, new HerokuManager.OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, JSONObject object) {
                // Dismissed before the code dialog opens: its buttons do nothing while a HUD is up.
                SVProgressHUD.dismiss(mContext);
                if(bSuccess) {
                    JSONObject dataObj = object.optJSONObject("data");
                    // The sid ties the coming VerifyCodeSend to this request.
                    sid = dataObj.optString("sid");
                    Log.d(TAG, "SID : " + sid);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CertInputCodeDialog();
                        }
                    });
                } else {
                    // Any failure, whatever the server's reason, shows the phone number error.
                    ShowAlertDialog(getResources().getString(R.string.message_phone_number_error));
                }
            }
        });
    }

    /**
     * Builds and shows the code-entry dialog, which a touch outside it does not close. Its finish
     * button sends the typed code and its resend link requests a new code; both ignore taps while
     * the HUD is showing.
     */
    private void CertInputCodeDialog() {
        // A resend replaces the open dialog.
        if (VerificationDialog != null) VerificationDialog.dismiss();
        VerificationDialog = new Dialog(mContext);
        VerificationDialog.setContentView(R.layout.dialog_verification);
        VerificationDialog.setTitle(getResources().getString(R.string.dialog_verification_title));
        VerificationDialog.setCanceledOnTouchOutside(false);
        Button finish = (Button)VerificationDialog.findViewById(R.id.dialog_veri_finish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop previous request
                if(SVProgressHUD.getEnabled()) {
                    return;
                }

                // The code is read when finish is tapped, so each tap sends the current text, and
                // an empty code is sent as it is.
                mVerificationCode = (EditText)VerificationDialog.findViewById(R.id.et_verification_code);
                mPassCode = mVerificationCode.getText().toString();

                SVProgressHUD.showInView(mContext, getResources().getString(R.string.progress_certification), true);

                new Thread() {
                    public void run() {
                        VerifyCodeSend();
                    }
                }.start();
            }
        });

        // A resend reads the phone field again and, on success, replaces sid and the code dialog.
        TextView tv_veri_resend = (TextView)VerificationDialog.findViewById(R.id.dialog_veri_resend);
        tv_veri_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop previous request
                if(SVProgressHUD.getEnabled()) {
                    return;
                }

                // Unlike the first request, a resend starts without showing the HUD.
                new Thread() {
                    public void run() {
                        VerificationCodeRequestSend();
                    }
                }.start();
            }
        });

        VerificationDialog.show();
    }

    /**
     * Sends the number, code and sid from the last code request. On success the user data is
     * stored before the dialog closes and the agreement is shown; on failure an alert appears and
     * the code dialog stays open for another try.
     */
    private void VerifyCodeSend() {
        HerokuManager.instance().VerifyCode(mPassPhoneNumber, mPassCode, sid, new HerokuManager.OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, JSONObject object) {
                SVProgressHUD.dismiss(mContext);

                if(bSuccess) {
                    // Runs on the callback's thread before the runnable is posted, so the
                    // agreement texts are set before NotifyAgreements reads them.
                    SetUserInfo(object);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VerificationDialog.dismiss();

                            NotifyAgreements();
                        }
                    });
                } else {
                    ShowAlertDialog(getResources().getString(R.string.message_verification_error));
                    return;
                }
            }
        });
    }

    /**
     * Copies the verified account into USER_INFO, saves id, number and balance (as text) under
     * PREF_TEXTHYDE, and loads the agreement texts from data.agreement.
     */
    private void SetUserInfo(JSONObject object) {
        Log.d(TAG, "OBJECT : " + object);

        JSONObject dataObject = object.optJSONObject("data");

        String userid = dataObject.optString("userid");
        USER_INFO.id = userid;
        USER_INFO.coins = dataObject.optInt("coins");
        USER_INFO.number = dataObject.optString("number");

        SharedPreferences sp = getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE);
        // Each key is written with its own synchronous commit, so all three are stored before the
        // agreement dialog is posted.
        sp.edit().putString("USER_INFO_ID", USER_INFO.id).commit();
        sp.edit().putString("PREF_ACCOUNT_PHONE_NUMBER", USER_INFO.number).commit();
        sp.edit().putString("PREF_ACCOUNT_BALANCE", String.valueOf(USER_INFO.coins)).commit();

        JSONObject agreObject = dataObject.optJSONObject("agreement");
        // A missing agreement or buttons object makes optJSONObject return null and the call on it
        // throw; the catch then restores all four resource defaults. Objects that are present but
        // lack keys give empty strings instead.
        try {
            mAgreementBtnAgree = agreObject.optJSONObject("buttons").optString("agree");
            mAgreementBtnView = agreObject.optJSONObject("buttons").optString("view");
            mAgreementMessage = agreObject.optString("message");
            mAgreementDetail = agreObject.optString("detail");
        } catch (Exception e) {
            mAgreementBtnAgree = getResources().getString(R.string.button_agree);
            mAgreementBtnView = getResources().getString(R.string.button_view);
            mAgreementMessage = getResources().getString(R.string.message_agreement);
            mAgreementDetail = "";
        }
    }

    /**
     * Shows a one-button alert from any thread by posting it to the UI thread; the button only
     * closes it.
     */
    private void ShowAlertDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mContext)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    /**
     * Agree finishes verification at once; view opens the agreement page, and returning from that
     * page also finishes with success through onActivityResult.
     */
    private void NotifyAgreements() {

        new AlertDialog.Builder(this)
                .setMessage(mAgreementMessage)
                .setPositiveButton(mAgreementBtnAgree, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        VerificationResult(true);
                    }})
                .setNegativeButton(mAgreementBtnView, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ViewAgreement();
                    }
                }).setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ActivityWebview returns RESULT_OK on both back and home, so viewing the agreement counts
        // as accepting it.
        if(resultCode==RESULT_OK && requestCode == VIEW_AGREEMENT) {
            Log.d(TAG, "EULA Viewed");
            // Other request codes or results leave this activity open.
            VerificationResult(true);
        }
    }

    /**
     * Request code for the agreement page, matched in onActivityResult.
     */
    static private final int VIEW_AGREEMENT = 1;

    private void ViewAgreement() {
        Intent intent = getIntent();

        String agreeURL = "https://developer.android.com/sdk/terms.html";
        // ActivityWebview reads WEBVIEW_TITLE for its toolbar and WEBVIEW_URL for the page to
        // load.
        Intent i = new Intent(mContext, ActivityWebview.class);
        i.putExtra("WEBVIEW_TITLE", "EULA");
        i.putExtra("WEBVIEW_URL", agreeURL);
        startActivityForResult(i, VIEW_AGREEMENT);
    }

    /**
     * Ends the flow by returning the launching intent with RESULT_CERT set to VERIFY_SUCCEED or
     * VERIFY_FAILED. Both use RESULT_OK, so callers must read the extra; in this activity it is
     * only called with true.
     */
    private void VerificationResult(Boolean bSuccess) {
        // Save country information to preferences
        UTILS.SetPreference(mContext, "PREF_CONTRYCODE_FROM_LIST", mCountryName);
        // The region name is saved as both the from and the to country; it is null if neither the
        // server's default nor the user's pick in the server list set it.
        UTILS.SetPreference(mContext, "PREF_CONTRYCODE_TO_LIST", mCountryName);

        Intent intent = getIntent();
        if(bSuccess) {
            intent.putExtra("RESULT_CERT", "VERIFY_SUCCEED");
        } else {
            intent.putExtra("RESULT_CERT", "VERIFY_FAILED");
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Names shown in the region chooser; built from authCountries on first open and reset to null
     * by MakeAuthCountries so that the next open rebuilds it.
     */
    List<String> regions;
}
