// Stand-in for org.onepf.oms.appstore.googleUtils.Inventory (OpenIAB, not served here): the products known to the
// store and the purchases owned. The stand-in's store owns nothing, so both are empty.
package org.onepf.oms.appstore.googleUtils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(final String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(final String sku) {
        return purchaseMap.get(sku);
    }
}
