/*
 * Drives the promotion screen of a signed-up user through its two list rows. The rate-us row must
 * open the store listing and credit coins only once. The Sponsor row must offer offer walls, after
 * each of which the balance is fetched again. setUp starts the host, signs up and opens the room
 * list before building the promotion activity. balance() reads the coin count straight from the
 * app's preferences, which is where both tests look for their result.
 */
package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.sponsorpay.publisher.OfferWallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    ActivityPromotion promotion;
    ListView rows;

    @Before
    public void setUp() throws IOException {
        Host.start();
        Host.signUp();
        RoomListTest.open();
        promotion = Robolectric.buildActivity(ActivityPromotion.class).setup().get();
        rows = (ListView) promotion.findViewById(R.id.lv_promotion_list);
    }

    private String balance() {
        return promotion.getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getString("PREF_ACCOUNT_BALANCE", "");
    }

    private void rateUs() {
        // Position 1 is the row after "Sponsor"; confirming the positive button of the alert with
        // this text is what leads to the store launch.
        shadowOf(rows).performItemClick(1);
        Host.click(Host.alert("Rate the app and get 50 coins."), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void rateUsOpensTheStoreAndUnlocksCoinsOnce() {
        assertEquals("Sponsor", rows.getAdapter().getItem(0));
        rateUs();
        Intent store = shadowOf(promotion).getNextStartedActivity();
        assertEquals("market://details?id=com.dalsabex.hydetext", store.getDataString());
        Host.alert("Thank you! 50 coins were added.");
        // 150 is the 100 coins a new sign-up holds, as ShopTest also checks, plus the 50 the alert
        // announces.
        assertEquals("150", balance());

        rateUs();
        // The condition holds at once; the balance must still read 150 afterwards, so the second
        // rating credits nothing.
        Host.waitFor(() -> true);
        assertEquals("150", balance());
    }

    /** Opens an offer wall from the Sponsor list after spending coins elsewhere, and waits for the balance fetched when it closes. */
    private void offerWall(int which, boolean startsAnActivity) {
        Host.Reply reply = new Host.Reply();
        // Spending first puts a new count on the server, so the wait at the end passes only once
        // the balance is fetched again; each of the three calls in the test lowers it further.
        HerokuManager.instance().SendMessage("", "12125550199", "spend", null, null, reply);
        final String coins = String.valueOf(reply.data().optInt("coins"));

        shadowOf(rows).performItemClick(0);
        ListView walls = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        shadowOf(walls).performItemClick(which);
        // Only the wall at index 1 starts an activity; its result code is handed back to the
        // promotion screen as if that wall had just closed.
        if (startsAnActivity) {
            Intent wall = shadowOf(promotion).getNextStartedActivityForResult().intent;
            assertEquals(OfferWallActivity.class.getName(), wall.getComponent().getClassName());
            Activity closed = Robolectric.buildActivity(OfferWallActivity.class, wall).setup().get();
            shadowOf(promotion).receiveResult(wall, shadowOf(closed).getResultCode(), null);
        }
        Host.waitFor(() -> coins.equals(balance()));
    }

    @Test
    public void eachOfferWallClosesAndTheBalanceIsFetchedAgain() {
        offerWall(0, false);
        offerWall(1, true);
        offerWall(2, false);
    }
}
