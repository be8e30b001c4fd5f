package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lcsky.SVProgressHUD;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
    Activity main;
    ActivityVerify verify;

    @Before
    public void setUp() throws IOException {
        Host.start();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Host.next builds the activity that main started last, and the cast expects that to be
        // the verification screen.
        verify = (ActivityVerify) Host.next(main);
        // Host.waitFor keeps running the main looper until the progress indicator is off, so the
        // screen's first server request has ended before any test reads or clicks.
        Host.waitFor(() -> !SVProgressHUD.getEnabled());
    }

    /** Submits the number, answers the code dialog with the wrong code, then the right one. */
    private void verifyUpToAgreement(String number) {
        // Before any choice, the region field must show US.
        assertEquals("US", ((TextView) verify.findViewById(R.id.iv_verify_regions)).getText().toString());
        ((EditText) verify.findViewById(R.id.et_login_cert_phone_number)).setText(number);
        verify.OnClickSubmit(null);
        // The confirmation text is the string resource, then " +1 ", then the number as typed with
        // its dashes; its positive button sends the code request.
        Host.click(Host.alert(verify.getString(R.string.message_certification_alret) + " +1 " + number), AlertDialog.BUTTON_POSITIVE);

        Dialog codeDialog = Host.dialogWith(R.id.dialog_veri_finish);
        // The server keys the code by the normalised number with the country prefix, so
        // 212-555-0140 is looked up as 12125550140.
        String code = Host.server.codeSentTo("1" + number.replace("-", ""));
        ((EditText) codeDialog.findViewById(R.id.et_verification_code)).setText(code.equals("1234") ? "4321" : "1234");
        codeDialog.findViewById(R.id.dialog_veri_finish).performClick();
        // A wrong code must bring the verification error alert, and the same dialog object is
        // filled again below with the real code.
        Host.click(Host.alert(verify.getString(R.string.message_verification_error)), AlertDialog.BUTTON_POSITIVE);

        ((EditText) codeDialog.findViewById(R.id.et_verification_code)).setText(code);
        codeDialog.findViewById(R.id.dialog_veri_finish).performClick();
    }

    @Test
    public void emptyNumberIsRefused() {
        verify.OnClickSubmit(null);
        Host.alert(verify.getString(R.string.message_phone_number_error));
    }

    @Test
    public void withoutTheServerTheLoadingEndsWithAMessage() {
        // With no active network, UTILS.isOnline reports false, yet the new screen must still turn
        // its indicator off and toast the connection message.
        Host.offline();
        Robolectric.buildActivity(ActivityVerify.class).setup();
        Host.waitFor(() -> !SVProgressHUD.getEnabled());
        assertEquals("connection is not reachable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRegionThatArrivesAfterTheChooserOpenedLeadsTheNumber() {
        ActivityVerify late;
        synchronized (Host.server) { // the server answers only after the chooser has opened once
            late = Robolectric.buildActivity(ActivityVerify.class).setup().get();
            // A throwaway TextView opens the chooser before the region list has arrived.
            late.OnClickChangeCountry(new TextView(late));
        }
        Host.waitFor(() -> !SVProgressHUD.getEnabled());
        TextView region = (TextView) late.findViewById(R.id.iv_verify_regions);
        late.OnClickChangeCountry(region);
        // Once the list has arrived, the test expects the third entry of the chooser to be GB.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("GB", region.getText().toString());

        EditText number = (EditText) late.findViewById(R.id.et_login_cert_phone_number);
        number.setText("2079460000");
        late.OnClickSubmit(null);
        // Choosing GB changes the prefix in the confirmation text to +44.
        Host.click(Host.alert(late.getString(R.string.message_certification_alret) + " +44 " + number.getText()), AlertDialog.BUTTON_POSITIVE);
        Host.dialogWith(R.id.dialog_veri_finish);
        // The code request must have gone out for the number with 44 in front.
        assertNotNull(Host.server.codeSentTo("442079460000"));
    }

    @Test
    public void verifiedUserAgreesAndReachesTheRoomList() {
        verifyUpToAgreement("212-555-0140");
        // The positive button accepts the terms, and the screen then finishes with its result.
        Host.click(Host.alert("Please agree to the terms of use."), AlertDialog.BUTTON_POSITIVE);

        assertTrue(verify.isFinishing());
        Intent result = shadowOf(verify).getResultIntent();
        assertEquals("VERIFY_SUCCEED", result.getStringExtra("RESULT_CERT"));
        assertEquals(USER_INFO.id, verify.getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getString("USER_INFO_ID", ""));

        // Main started the verification screen for a result, so this hands that result back, and
        // main must then start the room list.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertEquals(ActivityRoomList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewingTheAgreementOpensTheEulaAndAccepts() {
        verifyUpToAgreement("212-555-0141");
        // The negative button opens the agreement page instead of accepting.
        Host.click(Host.alert("Please agree to the terms of use."), AlertDialog.BUTTON_NEGATIVE);

        Activity webview = Host.next(verify);
        assertEquals(ActivityWebview.class, webview.getClass());
        WebView page = (WebView) webview.findViewById(R.id.webview);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes mailto: here
        // The page's client must claim mailto links itself rather than load them.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@mail.example"));
        webview.onBackPressed();
        // The web view's result is passed back by hand, and the verification screen must then
        // finish as verified.
        shadowOf(verify).receiveResult(webview.getIntent(), shadowOf(webview).getResultCode(), shadowOf(webview).getResultIntent());
        assertEquals("VERIFY_SUCCEED", shadowOf(verify).getResultIntent().getStringExtra("RESULT_CERT"));
    }
}
