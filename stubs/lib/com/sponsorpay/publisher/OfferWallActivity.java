// Stand-in for SponsorPay's (Fyber's) offer wall: shows nothing, credits nothing and closes at once.
package com.sponsorpay.publisher;

import android.app.Activity;
import android.os.Bundle;

public class OfferWallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
