// Stand-in for the in-app billing helper's inventory: the stand-in store lists no product details.
package com.dalsabex.IABUtil;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
}
