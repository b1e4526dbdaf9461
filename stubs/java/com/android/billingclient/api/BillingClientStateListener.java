// Stand-in for the Google Play Billing Library (no registry serves it).
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(int responseCode);
}
