package it.apph.android.billing.util;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the store billing library's helper (not served). It answers as a store where
 * nothing has been paid: no owned items or subscriptions, no prices, and a purchase flow that
 * never completes. The purchase flow starts the store's purchase screen for a result, as the
 * store does; handleActivityResult then reports a failure. Only the tests (src/test, same
 * package) fill the owned purchases and prices.
 */
public class IabHelper {
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String EXTRA_SKU = "sku";

	// filled only by test code
	static final List<Purchase> owned = new ArrayList<Purchase>();
	static final Map<String, String> prices = new HashMap<String, String>();

	private int requestCode;
	private String purchasingSku;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new Inventory(owned, prices));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		this.requestCode = requestCode;
		this.purchasingSku = sku;
		this.purchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku), requestCode);
	}

	/**
	 * @return true when the result belongs to the purchase flow
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}
		Purchase bought = null;
		for (Purchase p : owned) {
			if (p.getSku().equals(purchasingSku) && resultCode == Activity.RESULT_OK) {
				bought = p;
			}
		}
		OnIabPurchaseFinishedListener l = purchaseListener;
		purchaseListener = null;
		if (bought == null) {
			l.onIabPurchaseFinished(new IabResult(false, "Purchase not completed"), null);
		} else {
			l.onIabPurchaseFinished(new IabResult(true, "OK"), bought);
		}
		return true;
	}
}
