// Stand-in for org.onepf.oms.appstore.googleUtils.Purchase (OpenIAB, not served here): an owned product. The
// stand-in's inventory owns none, so no purchase is ever made by it.
package org.onepf.oms.appstore.googleUtils;

public class Purchase {

    private String itemType;
    private String orderId;
    private String sku;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String originalJson;

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(final String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
