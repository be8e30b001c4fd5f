/*
 * Runs the settings screen, reached from the room list menu after a sign-up. It covers the
 * passcode lock, changing the passcode, the rescue mail, the sender area code and logging out.
 * Screens are followed with Host.next, which returns the activity the given one started.
 * PasscodeTest.type enters one or more codes on a passcode screen. Every test checks its outcome
 * in prefs.
 */
package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lcsky.SVProgressHUD;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    ActivityRoomList list;
    ActivitySetting setting;
    SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        Host.start();
        Host.signUp();
        list = RoomListTest.open().get();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        setting = (ActivitySetting) Host.next(list);
        prefs = setting.getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE);
    }

    private ActivityPasscode passcodeScreen() {
        return (ActivityPasscode) Host.next(setting);
    }

    @Test
    public void theLockTurnsOnWithANewPasscodeTypedTwiceAndOff() {
        CheckBox lock = (CheckBox) setting.findViewById(R.id.cb_setting_passcode);
        // Ticking the lock opens the passcode screen, and the lock is saved as on only after the
        // same code is typed twice.
        lock.performClick();
        ActivityPasscode passcode = passcodeScreen();
        PasscodeTest.type(passcode, "1234", "1235");
        assertEquals(passcode.getString(R.string.passcode_change_not_matched), ShadowToast.getTextOfLatestToast());
        PasscodeTest.type(passcode, "1234", "1234");
        assertTrue(passcode.isFinishing());
        assertTrue(prefs.getBoolean("PREF_PASSCODE_USE", false));

        // Unticking turns the lock off at once, without opening a passcode screen.
        lock.performClick();
        assertFalse(prefs.getBoolean("PREF_PASSCODE_USE", true));

        lock.performClick();
        passcode = passcodeScreen();
        // Backing out of the new-passcode screen must leave the lock off.
        passcode.onBackPressed();
        assertTrue(passcode.isFinishing());
        assertFalse(prefs.getBoolean("PREF_PASSCODE_USE", true));
    }

    @Test
    public void changingThePasscodeAsksForTheCurrentOneFirst() {
        ((CheckBox) setting.findViewById(R.id.cb_setting_passcode)).performClick();
        PasscodeTest.type(passcodeScreen(), "1234", "1234");

        setting.OnClickChangePasscode(null);
        ActivityPasscode change = passcodeScreen();
        // The change screen first asks for the current code, 1234; a wrong one only shows a toast
        // and keeps asking.
        PasscodeTest.type(change, "9999");
        assertEquals(change.getString(R.string.passcode_wrong), ShadowToast.getTextOfLatestToast());
        PasscodeTest.type(change, "1234");
        assertEquals(change.getString(R.string.passcode_change_type), ((TextView) change.findViewById(R.id.tv_passcode_desc)).getText().toString());
        PasscodeTest.type(change, "5678", "5678");
        assertTrue(change.isFinishing());

        // A lock screen built from the settings' lock intent must accept 5678, proving the new
        // code was stored.
        ActivityPasscode lock = Robolectric.buildActivity(ActivityPasscode.class, PasscodeTest.lockOf(setting)).setup().get();
        PasscodeTest.type(lock, "5678");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void rescueMailAndAreaCodeAreSavedOnTheServer() throws Exception {
        setting.OnClickRescueMail(null);
        AlertDialog mail = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(mail).getView()).setText("me@mail.example");
        Host.click(mail, AlertDialog.BUTTON_POSITIVE);
        // The wait ends once the typed address also lands in preferences; the server side is
        // checked at the end.
        Host.waitFor(() -> "me@mail.example".equals(prefs.getString("PREF_PASSCODE_RESCUE", "")));

        setting.OnClickAreacode(null);
        final ActivityAreacode areacode = (ActivityAreacode) Host.next(setting);
        assertEquals("US", areacode.getIntent().getStringExtra("AREACODE_COUNTRY_CODE"));
        final ListView rows = (ListView) areacode.findViewById(R.id.lv_areacode);
        // For country US the area code list first fills to 8 rows.
        Host.waitFor(() -> rows.getAdapter().getCount() == 8);
        ((EditText) areacode.findViewById(R.id.et_areacode)).setText("bos");
        areacode.OnCLickSearchAreacode(null);
        // Spins until a task is queued on the main looper, at most 15 seconds, so the rows are
        // checked between the search reply and the redraw.
        long end = System.currentTimeMillis() + 15000; // the answer is in, the list not yet redrawn:
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(5);
        // From position 1 on, each row's name must begin with the code at the same position, so
        // names and codes never go out of step mid-update.
        for (int i = 1; i < rows.getAdapter().getCount(); i++) { // each row still shows its own code
            View row = rows.getAdapter().getView(i, null, rows);
            assertTrue(((TextView) row.findViewById(R.id.tv_areacode_name)).getText().toString().startsWith((String) rows.getAdapter().getItem(i)));
        }
        // The search for "bos" leaves two rows with "000" first; picking row 1 yields the 617
        // waited for below.
        Host.waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals("000", rows.getAdapter().getItem(0));
        shadowOf(rows).performItemClick(1);
        // Robolectric does not deliver activity results by itself, so the area code screen's
        // result is passed to the settings screen here.
        shadowOf(setting).receiveResult(areacode.getIntent(), shadowOf(areacode).getResultCode(), shadowOf(areacode).getResultIntent());
        Host.waitFor(() -> "617".equals(prefs.getString("PREF_AREACODE_FROM_LIST", "")) && !SVProgressHUD.getEnabled());
        assertEquals("Sender area code: 617", ((TextView) setting.findViewById(R.id.tv_setting_areacode)).getText().toString());

        Host.Reply reply = new Host.Reply();
        // Reading the user data back shows that both the area code and the rescue address reached
        // the server.
        HerokuManager.instance().FetchUserdata("all", null, reply);
        assertEquals("617", reply.data().getJSONObject("sender").getString("area_code"));
        assertEquals("me@mail.example", reply.data().getString("rescue_email"));
    }

    @Test
    public void logOutGoesBackToVerification() {
        setting.OnClickLogout(null);
        Host.waitFor(() -> setting.isFinishing());
        Intent result = shadowOf(setting).getResultIntent();
        assertEquals("LOGOUT", result.getStringExtra("RESULT_SETTING"));

        // Handing the LOGOUT result to the room list must finish it, clear the stored user id, and
        // lead through its next activity to verification.
        shadowOf(list).receiveResult(setting.getIntent(), Activity.RESULT_OK, result);
        assertTrue(list.isFinishing());
        assertEquals("", prefs.getString("USER_INFO_ID", ""));
        Activity main = Host.next(list);
        assertEquals(ActivityVerify.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
