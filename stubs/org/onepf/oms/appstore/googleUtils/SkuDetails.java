// Stand-in for org.onepf.oms.appstore.googleUtils.SkuDetails (OpenIAB, not served here): a store product, its sku
// and item type ("inapp" or "subs"). The stand-in's inventory lists none.
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails {

    private String sku;
    private String itemType;

    public String getSku() {
        return sku;
    }

    public String getItemType() {
        return itemType;
    }
}
