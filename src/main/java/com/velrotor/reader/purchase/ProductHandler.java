/*
 * Registers existing in-app purchases with the backend. startRegistration stores the provisional
 * and the listener, builds an OpenIabHelper and starts its setup. The setup listener queries the
 * store inventory for the provisional's product IDs, and the inventory listener passes matching
 * purchases to registerPurchase, which posts them to the order-update URL on an AsyncTask.
 * Depending on the server reply and the product type, the flow reaches notifyRegistrationFinished
 * either directly or after consuming the purchase, and that method disposes the helper. Async
 * callbacks treat a null iabHelper as a sign that the flow was already torn down.
 */
package com.velrotor.reader.purchase;

import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.billing.utilities.PurchaseState;
import com.velrotor.reader.model.content.Product;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.OpenIabHelper.Options;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class ProductHandler {
	
	private static final String tag = ProductHandler.class.getSimpleName();
	
	private OpenIabHelper iabHelper;
	private Provisional provisional;
	private OnRegistrationFinishedListener registrationListener;
	
	/**
	 * The listener hears the result before the helper is disposed, and a null listener just skips
	 * the callback.
	 */
	private void notifyRegistrationFinished(boolean result) {
		if (registrationListener != null) {
			registrationListener.onRegistrationFinished(result);
		}
		disposeHelper();
	}
	
	/**
	 * Looks through our inventory, looking for existing purchases.
	 * 
	 * @param inventory the queried inventory
	 * @return true if a purchase was found and is being registered
	 */
	private boolean registerUnregisteredPurchases(Inventory inventory) {
		// True as soon as any matching subs or inapp purchase is handed to registerPurchase,
		// whatever the server later answers. The server outcome arrives through the async task
		// instead.
		boolean purchaseFound = false;
		
		// Check if the provisional contains any products
		if (provisional != null) {
			// Get the products
			List<Product> products = provisional.getProducts();
			if (products != null && products.size() > 0) {
				
				// Loop through the products in the provisional to find a purchase
				for (int i = 0; i < products.size(); i++) {
					Product product = products.get(i);
					
					// Products the inventory has no details for are skipped.
					SkuDetails skuDetails = inventory.getSkuDetails(product.getProductId());
					String productType = product.getType();
					if (skuDetails != null) {
						if (skuDetails.getSku() != null) {
							Purchase purchase = inventory.getPurchase(skuDetails.getSku());
							// When a subscription has no purchase under its own SKU, the same SKU
							// with "_parent" appended is tried, so "mag_sub" is also looked up as
							// "mag_sub_parent".
							if (purchase == null && "subs".equals(skuDetails.getItemType())) {
								purchase = inventory.getPurchase(skuDetails.getSku() + "_parent");
							}
							if (purchase != null) {
								L.debug(tag, "Found unregistered purchase: " + stripParentSuffix(purchase.getSku()) + ", payload: " + purchase.getDeveloperPayload() + ", json: " + purchase.getOriginalJson());
								if ("subs".equals(purchase.getItemType()) || "inapp".equals(purchase.getItemType())) {
									purchaseFound = true;
									String appStore = iabHelper.getConnectedAppstoreName();
									// When the connected store is the one compared here, the
									// purchase's payload is replaced with the provisional's
									// payload before it is sent.
									if ("com.amazon.apps".equals(appStore)) {
										purchase.setDeveloperPayload(provisional.getPayload());
									}
									registerPurchase(purchase, productType);
								}
							}
						}
					}
				}
			}
		}
		return purchaseFound;
	}
	
	/**
	 * "mag_sub_parent" becomes "mag_sub". Other SKUs and null pass through unchanged.
	 */
	private String stripParentSuffix(String sku) {
		if (sku != null && sku.endsWith("_parent")) {
			sku = sku.substring(0, sku.lastIndexOf("_parent"));
		}
		return sku;
	}
	
	/**
	 * URL-encodes the developer payload as UTF-8, where URLEncoder turns spaces into '+'. A null
	 * payload stays null.
	 */
	private String encodePayload(Purchase purchase) {
		String encodedPayload = null;
		if (purchase.getDeveloperPayload() != null) {
			try {
				encodedPayload = URLEncoder.encode(purchase.getDeveloperPayload(), Charsets.UTF_8.name());
			} catch (UnsupportedEncodingException uee) {
				throw new IllegalArgumentException("Error with encoding", uee);
			}
		}
		return encodedPayload;
	}
	
	private void failRegistration() {
		notifyRegistrationFinished(false);
	}
	
	/**
	 * Disposal errors are swallowed, and the field is cleared either way, so later callbacks see
	 * null and stop.
	 */
	private void disposeHelper() {
		L.debug(tag, "Destroying helper.");
		if (iabHelper != null) {
			try {
				iabHelper.dispose();
			} catch (IllegalStateException ise) {
				// There was an error disposing the helper, but lets continue
			} catch (IllegalArgumentException ia) {
				// The helper failed to unbind from IAP service. We can continue anyway.
			}
			iabHelper = null;
		}
	}

	/**
	 * Runs on the AsyncTask's background thread. The GET bypasses the cache and succeeds only for
	 * an HTTP 2xx reply whose JSON has "quantity" and no "error". For example, {"quantity":1}
	 * gives true, while {"error":"x","quantity":1} gives false. IO and JSON errors give false, and
	 * the response is closed in every case.
	 */
	protected Boolean callUpdateOrderUrl(String url) {
		L.debug(tag, "callUpdateOrderUrl with url " + url);
		OkHttpClient client = OkHttpClientFactory.getClient();
		Request request = new Request.Builder()
			.cacheControl(new CacheControl.Builder().noCache().build())
			.url(url)
		.build();
		Response response = null;
		try {
			response = client.newCall(request).execute();
			if (!response.isSuccessful())
				throw new IOException("Unexpected code " + response);

			JSONObject result = new JSONObject(response.body().string());
			L.debug(tag, "Order update response: " + result);

			if (!result.has("error") && result.has("quantity")) {
				return true;
			}

			L.error(tag, "Error from update order " + result.optString("error"));
			return false;

		} catch (IOException ioe) {
			L.error(tag, "IOException: " + ioe.getMessage(), ioe);
		} catch (JSONException je) {
			L.error(tag, "JSONException: " + je.getMessage(), je);
		} finally {
			Utils.closeQuietly(response);
		}
		return false;
	}
	
	protected void initHelper() {
		// Create and configure the options
		Options.Builder builder = new Options.Builder();
		// Normal behavior, the SDK manages verification. This can be turned off if the server checks the receipt
		builder.setVerifyMode(0);
		builder.setStoreSearchStrategy(2);
		// Options for specific stores
		// Google requires a public key
		builder.addStoreKey("com.google.play", Application.getAppResources().getString(R.string.base64_encoded_public_key));
		// Only the two listed store names are offered to the helper.
		builder.addAvailableStoreNames("com.google.play", "com.amazon.apps");

		// Build the helper
		iabHelper = new OpenIabHelper(Application.getAppContext(), builder.build());

		// Enable debug logging
		OpenIabHelper.enableDebugLogging(Application.getAppResources().getBoolean(R.bool.log_level_verbose));
	}
	
	/**
	 * The result arrives on consumeFinishedListener, which ends the registration. Without a helper
	 * nothing is consumed and nothing is notified from here.
	 */
	protected void consumePurchase(Purchase purchase) {
		if (purchase != null && iabHelper != null) {
			L.debug(tag, "We have an unconsumed purchase for the provisional. Consuming it.");
			iabHelper.consumeAsync(purchase, consumeFinishedListener);
		}
	}
	
	/**
	 * The user ID is the first stored user, or the preference-held unique ID when there are none,
	 * and it is URI-encoded. The SKU is sent without its "_parent" suffix. The argument order must
	 * match the placeholders of the url_update_order resource.
	 */
	protected void registerPurchase(Purchase purchase, String type) {
		SharedPreferences sharedPrefennces = Application.getAppContext().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
		String uniqueId = sharedPrefennces.getString("preference_unique_id", null);
		
		List<String> users = User.getUsers();

		String userId = Uri.encode(users.size() > 0 ? users.get(0) : uniqueId);

		String payload = encodePayload(purchase);
		String orderId = purchase.getOrderId();
		String sku = purchase.getSku();
		String playStoreProductId = stripParentSuffix(sku);

		
		String result = PurchaseState.fromIndex(purchase.getPurchaseState()).getValue();
		String iabPurchaseTime = "" + purchase.getPurchaseTime();
		
		String url = Application.getAppResources().getString(R.string.url_update_order, orderId, playStoreProductId, result, iabPurchaseTime, payload, uniqueId, userId);
	
		updateOrderOnServer(url, purchase, type);
	}
	
	/**
	 * onPostExecute runs on the main thread. An inapp purchase of type singleissue that the server
	 * accepted is consumed before finishing, and every other outcome finishes right away with the
	 * server result.
	 */
	protected void updateOrderOnServer(final String url, final Purchase purchase, final String type) {		
		AsyncTask<Void, Void, Boolean> updateOrderOnServerTask1 = new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				return callUpdateOrderUrl(url);
			}
			
			@Override
			protected void onPostExecute(Boolean result1) {
				if (result1) {
					L.debug(tag, "Purchase saved to server!");

					// For single issues purchases, we need to consume the product too
					// Otherwise it won't be purchasable
					if ("inapp".equals(purchase.getItemType()) && "singleissue".equals(type)) {
						consumePurchase(purchase);
					} else {
						notifyRegistrationFinished(result1);
					}
				} else {
					L.error(tag, Application.getAppResources().getString(R.string.error_saving_purchase) + String.valueOf(purchase));
					notifyRegistrationFinished(result1);
				}
			}
			
		};
		
		// Uses the parallel pool instead of AsyncTask's default serial executor.
		updateOrderOnServerTask1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Fails the registration if the helper was disposed, the query failed, or no registrable
	 * purchase was found. Otherwise the registration continues in registerPurchase.
	 */
	private IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			L.info(tag, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null) {
				failRegistration();
			} else if (result.isFailure()) {
				failRegistration();
			} else {
				L.info(tag, "Query inventory was successful.");
				if (!registerUnregisteredPurchases(inventory)) {
					L.debug(tag, "No product found to register");
					failRegistration();
				}
			}
		}
	};
	
	/**
	 * Products typed "subscription" are queried as subscriptions, and all other products as in-app
	 * items. If there are no IDs at all, the flow fails without querying. Passing true asks for
	 * SKU details, which registerUnregisteredPurchases relies on for getSkuDetails.
	 */
	protected IabHelper.OnIabSetupFinishedListener createSetupListener() {
		return new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				L.debug(tag, "Setup finished.");

				if (iabHelper == null) {
					failRegistration();
				} else if (!result.isSuccess()) {
					L.error(tag, "Problem setting up in-app billing: " + result);
					failRegistration();
				} else {
					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					// Create the product lists.
					List<String> products = new ArrayList<String>();
					List<String> subscriptions = new ArrayList<String>();
					
					List<Product> productList = null;
					if (provisional != null) {
						productList = provisional.getProducts();
					}
					if (productList != null && productList.size() > 0) {
						for (Product product: productList) {
							if (product.getType().equals("subscription")) {
								subscriptions.add(product.getProductId());
							} else {
								products.add(product.getProductId());
							}
						}
					}
					if (products.size() > 0 || subscriptions.size() > 0) {
						L.debug(tag, "Setup successful. Querying inventory.");
						iabHelper.queryInventoryAsync(true, products, subscriptions, queryInventoryListener);
					} else {
						failRegistration();
					}
				}
			}
		};
	}
	
	private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Finishes with the consume result. If the helper was disposed meanwhile, it returns
			// without notifying.
			L.debug(tag, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			
			// if we were disposed of in the meantime, quit.
			if (iabHelper == null) 
				return;
			
			if (result.isSuccess()) {
				L.debug(tag, "Consumption successful");
			} else {
				L.error(tag, "Error while consuming");
			}
			
			notifyRegistrationFinished(result.isSuccess());
			
			L.debug(tag, "End consumption flow.");
		}
	};
	
	/**
	 * Without a public key resource, the flow fails at once with no helper created. Otherwise
	 * setup continues asynchronously in the listener returned by createSetupListener.
	 */
	public void startRegistration(Provisional provisional, OnRegistrationFinishedListener listener) {
		this.provisional = provisional;
		this.registrationListener = listener;
		if (TextUtils.isEmpty(Application.getAppResources().getString(R.string.base64_encoded_public_key))) {
			failRegistration();
		} else {
			// Create the helper
			L.debug(tag, "Creating IAB helper.");
			initHelper();
			
			// Start setup. This is asynchronous, and the specified listener will be called once setup completes.
			L.debug(tag, "Starting setup.");
			iabHelper.startSetup(createSetupListener());
		}
	}
	
	/**
	 * Receives true only when the server accepted the purchase and any required consumption
	 * succeeded.
	 */
	public interface OnRegistrationFinishedListener {
		public void onRegistrationFinished(boolean result);
	}
}
