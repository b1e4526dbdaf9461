// Stand-in for the Google Play Billing Library (no registry serves it), with only what
// ActivityPurchases calls. Google Play can't be had here, so nobody ever pays: the connection is
// made, and every purchase flow ends with USER_CANCELED and no purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public class BillingClient {
	public interface BillingResponse {
		int OK = 0;
		int USER_CANCELED = 1;
	}

	private final PurchasesUpdatedListener mListener;

	private BillingClient(PurchasesUpdatedListener listener) {
		mListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener mListener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			mListener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(mListener);
		}
	}

	public void startConnection(BillingClientStateListener listener) {
		// Reports OK at once, inside this call; the library reports setup later, once connected to
		// Google Play, or with an error.
		listener.onBillingSetupFinished(BillingResponse.OK);
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
		return BillingResponse.USER_CANCELED;
	}
}
