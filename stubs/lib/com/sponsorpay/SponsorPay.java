// Stand-in for SponsorPay (Fyber): starting a session only hands back a session token.
package com.sponsorpay;

import android.app.Activity;

public class SponsorPay {
    public static String start(String appId, String userId, String securityToken, Activity activity) {
        return appId + ":" + userId;
    }
}
