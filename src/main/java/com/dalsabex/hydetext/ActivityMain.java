/*
 * Routes each launch by stored state: when both a user id and a verification mark are stored, it
 * goes straight to the room list. Otherwise it starts ActivityVerify for a result, and only a
 * successful certificate from that result reaches the room list.
 */
package com.dalsabex.hydetext;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Launcher: a verified user goes to the room list, anyone else to verification first.
 */
public class ActivityMain extends ActionBarActivity {
    /**
     * Request code that lets onActivityResult tell the verification result apart.
     */
    private static final int VERIFY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp = getSharedPreferences(PREFERENCE.FILE_NAME, MODE_PRIVATE);
        // Both stored strings must be non-empty, and the empty default means a missing key counts
        // as unverified.
        if (sp.getString(PREFERENCE.USER_ID, "").length() > 0 && sp.getString(PREFERENCE.VERIFICATION, "").length() > 0) {
            OpenRoomList();
        } else {
            startActivityForResult(new Intent(this, ActivityVerify.class), VERIFY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as a cancel or Back from verification, finishes the launcher
        // without opening the room list.
        if (requestCode == VERIFY && resultCode == RESULT_OK
                && RESULT_CODE.LOGIN_CERT_SUCCESS.equals(data.getStringExtra(ACTIVITY_RESULT.CERTIFICATION))) {
            // Storing the mark makes the check in onCreate pass on the next launch, so
            // verification is skipped.
            UTILS.SetPreference(this, PREFERENCE.VERIFICATION, RESULT_CODE.LOGIN_CERT_SUCCESS);
            OpenRoomList();
        } else {
            finish();
        }
    }

    private void OpenRoomList() {
        startActivity(new Intent(this, ActivityRoomList.class));
        // Finishing removes the launcher from the back stack, so Back from the room list does not
        // return here.
        finish();
    }
}
