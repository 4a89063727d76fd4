// Stand-in for org.onepf.oms.OpenIabHelper (OpenIAB in-app billing, not served here): a billing helper that sets up
// and answers unpaid. The store owns no purchase and no subscription for this app, so every inventory is empty and
// nothing can be consumed. Listeners are called on the main thread, as OpenIAB does.
package org.onepf.oms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

import java.util.List;

public class OpenIabHelper {

    private static final String STORE_NAME = "com.google.play";

    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean setupDone;

    public OpenIabHelper(final Context context, final Options options) {
    }

    public static void enableDebugLogging(final boolean enabled) {
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        setupDone = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * The inventory of the asked products: nothing is owned.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final IabHelper.QueryInventoryFinishedListener listener) {
        // Unlike OpenIAB, the skus and querySkuDetails are ignored, so getSkuDetails gives null
        // even for listed products.
        checkSetupDone();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        new Inventory());
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        checkSetupDone();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every consume fails with code 8, where OpenIAB consumes an owned purchase.
                listener.onConsumeFinished(purchase, new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                        "Item not owned."));
            }
        });
    }

    public String getConnectedAppstoreName() {
        return setupDone ? STORE_NAME : null;
    }

    public void dispose() {
        setupDone = false;
    }

    private void checkSetupDone() {
        if (!setupDone) {
            throw new IllegalStateException("OpenIabHelper is not set up.");
        }
    }

    /**
     * The helper's settings; the stand-in keeps none of them.
     */
    public static class Options {

        private Options() {
        }

        public static class Builder {

            public Builder setVerifyMode(final int verifyMode) {
                return this;
            }

            public Builder setStoreSearchStrategy(final int storeSearchStrategy) {
                return this;
            }

            public Builder addStoreKey(final String storeName, final String publicKey) {
                return this;
            }

            public Builder addAvailableStoreNames(final String... storeNames) {
                return this;
            }

            public Options build() {
                return new Options();
            }
        }
    }
}
