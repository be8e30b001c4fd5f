package com.dalsabex.IABUtil;

/**
 * Tests only: a store that answers every purchase flow as paid.
 */
public class PaidStore implements IabHelper.Store {
    private int orders;

    public static void install(boolean paid) {
        IabHelper.store = paid ? new PaidStore() : null;
    }

    @Override
    public Purchase pay(String packageName, String sku, String developerPayload) {
        orders++;
        return new Purchase("GPA.TEST-" + orders, packageName, sku, System.currentTimeMillis(), 0, "token-" + orders, developerPayload);
    }
}
