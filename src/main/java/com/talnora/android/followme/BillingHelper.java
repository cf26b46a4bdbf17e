package com.talnora.android.followme;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in: in-app billing. Billing is not supported, no purchase is ever made or reported, and
 * latestPurchase stays null. Purchased documents still come from userPremiumDocuments.
 */
public class BillingHelper {
	public static Purchase latestPurchase = null;

	private static Handler completedHandler;

	public static class Purchase {
		public enum PurchaseState { PURCHASED, CANCELED, REFUNDED }

		public String orderId;
		public String productId;
		public PurchaseState purchaseState;
		public long purchaseTime;

		public boolean isPurchased() {
			return purchaseState == PurchaseState.PURCHASED;
		}
	}

	public static boolean isBillingSupported() {
		return false;
	}

	public static void requestPurchase(Context ctx, String productId) {
	}

	public static void setCompletedHandler(Handler handler) {
		completedHandler = handler;
	}
}
