/*
 * Buys Google Play products for the engine and reports only purchases whose signature matches the
 * application's key. purchase records the engine's item id under the product name, builds the
 * billing client once with this activity as its listener, connects, and then launches the flow.
 * Google Play's answer comes back through onPurchasesUpdated, which looks the product up in
 * mItemIds, checks it with verifyPurchase and hands it to purchaseResult. An id stays in the map
 * until a verified purchase of that product removes it.
 */
package com.alrilin.base;

import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ActivityPurchases extends ActivityBase implements
		PurchasesUpdatedListener {
	private static final String TAG = "ActivityPurchases";

	private BillingClient mBillingClient;
	// The engine's item id of each product being bought, by product id
	private final Map<String, Integer> mItemIds = new HashMap<String, Integer>();

	/** The application's Base64 X.509 RSA key from Google Play, which signs its purchases. */
	protected abstract String getPublicKey();

	/** Hands a verified purchase to the engine. */
	public abstract int purchaseResult(int itemId, String name);

	/** Buys the product name through Google Play; itemId is the engine's own id for it. */
	public void purchase(int itemId, final String name) {
		// Buying the same name again replaces the earlier item id; a cancelled or failed flow
		// leaves the entry in place.
		mItemIds.put(name, itemId);
		if (mBillingClient == null) {
			mBillingClient = BillingClient.newBuilder(this).setListener(this).build();
		}
		// Connects on every purchase, and launches the flow only from the setup callback, once the
		// response is OK.
		mBillingClient.startConnection(new BillingClientStateListener() {
			public void onBillingSetupFinished(int responseCode) {
				if (responseCode == BillingResponse.OK) {
					mBillingClient.launchBillingFlow(ActivityPurchases.this,
							BillingFlowParams.newBuilder().setSku(name).build());
				} else {
					Log.w(TAG, "billing unavailable: " + responseCode);
				}
			}
		});
	}

	/** Reports each purchase whose signature checks out with getPublicKey(). */
	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		if (responseCode != BillingResponse.OK || purchases == null) {
			Log.i(TAG, "no purchase: " + responseCode);
			return;
		}
		for (Purchase purchase : purchases) {
			// A purchase of a product never passed to purchase finds no id and is logged as not
			// verified.
			Integer itemId = mItemIds.get(purchase.getSku());
			if (itemId != null
					&& verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
				// Removed before reporting, so a second report of the same purchase finds no id
				// and is not passed on again.
				mItemIds.remove(purchase.getSku());
				purchaseResult(itemId, purchase.getSku());
			} else {
				Log.w(TAG, "purchase not verified: " + purchase.getSku());
			}
		}
	}

	/** SHA1withRSA over the purchase's JSON, checked against its Base64 signature. */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded afresh on every check; a malformed key or signature throws and
			// counts as not verified.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(getPublicKey(), Base64.DEFAULT))));
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "purchase signature check failed", e);
			return false;
		}
	}
}
