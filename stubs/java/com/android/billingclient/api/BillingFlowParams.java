// Stand-in for the Google Play Billing Library (no registry serves it): which product to buy.
package com.android.billingclient.api;

public class BillingFlowParams {
	private final String mSku;

	private BillingFlowParams(String sku) {
		mSku = sku;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String mSku;

		public Builder setSku(String sku) {
			mSku = sku;
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams(mSku);
		}
	}
}
