// Stand-in for SponsorPay (Fyber): the offer wall intent opens OfferWallActivity.
package com.sponsorpay.publisher;

import android.content.Context;
import android.content.Intent;

public class SponsorPayPublisher {
    public static Intent getIntentForOfferWallActivity(Context context, boolean shouldStayOpen) {
        return new Intent(context, OfferWallActivity.class);
    }
}
