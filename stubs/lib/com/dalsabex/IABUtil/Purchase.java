// Stand-in for the in-app billing helper's purchase record.
package com.dalsabex.IABUtil;

/**
 * Filled from plain fields, unlike the helper it imitates, which parses the purchase JSON and
 * keeps its signature.
 */
public class Purchase {
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mToken;
    private final String mDeveloperPayload;

    Purchase(String orderId, String packageName, String sku, long purchaseTime, int purchaseState, String token,
             String developerPayload) {
        mOrderId = orderId;
        mPackageName = packageName;
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mPurchaseState = purchaseState;
        mToken = token;
        mDeveloperPayload = developerPayload;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "Purchase " + mSku + " (" + mOrderId + ")";
    }
}
