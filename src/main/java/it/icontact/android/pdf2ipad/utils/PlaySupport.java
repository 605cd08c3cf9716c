/*
 * Wraps an IabHelper for store queries and purchases. Both query methods read the inventory
 * asynchronously and call their listener once it is processed. queryForContents marks purchased
 * items, marks every content as covered when a catalogue subscription is owned, and fills in
 * subscription prices. queryForSubscriptions returns the owned subscription purchases. Both buy
 * methods go through startBuy, which casts the Context to an Activity and launches the purchase
 * flow with RC_REQUEST.
 */
package it.icontact.android.pdf2ipad.utils;

import android.app.Activity;
import android.content.Context;

import it.apph.android.billing.util.IabHelper;
import it.apph.android.billing.util.IabResult;
import it.apph.android.billing.util.Inventory;
import it.apph.android.billing.util.Purchase;
import it.icontact.android.pdf2ipad.beans.AppDataSet;

import java.util.ArrayList;

/**
 * Google Play support: owned contents, valid subscriptions and purchases through the store's
 * billing helper. The Context must be the Activity that receives the purchase result.
 */
public class PlaySupport {
	private static final String TAG = "PlaySupport";
	/**
	 * Request code passed to launchPurchaseFlow for every purchase.
	 */
	static final int RC_REQUEST = 10001;

	private Context mContext;
	private IabHelper mHelper;

	public interface OnPlayQueryFinishedListener {
		void onPlayQueryFinished();
	}

	public interface OnPlayRefreshSubscriptionsFinishedListener {
		void onPlayRefreshSubscriptionsFinished(ArrayList<Purchase> validSubscriptions);
	}

	public interface OnPlayPurchaseItemFinishedListener {
		void onPlayPurchaseItemFinished(Purchase purchase, Boolean isSubscriptionPurchase);
	}

	public PlaySupport(Context ctx) {
		this.mContext = ctx;
		this.mHelper = new IabHelper();
	}

	public IabHelper getHelper() {
		return mHelper;
	}

	/**
	 * Marks the owned contents and, with a valid subscription, every content; fills the market
	 * subscriptions' prices.
	 */
	public void queryForContents(final AppDataSet data, final OnPlayQueryFinishedListener listener) {
		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(Inventory inv) {
				for (Purchase p : inv.getAllPurchases()) {
					// A SKU is checked as an item first; it is tested as a subscription only if it
					// isn't a catalogue item.
					if (data.containItem(p.getSku())) {
						data.getContent(p.getSku()).setPurchased(true);
					} else if (data.containSubscription(p.getSku())) {
						// One owned subscription marks the contents of every category, not just
						// one category.
						for (AppDataSet.Category cat : data.getCategories()) {
							for (AppDataSet.Content c : cat.getContents()) {
								c.setValidSubscription(true);
							}
						}
					}
				}
				for (AppDataSet.MarketSubscription s : data.getMarketSubscriptions()) {
					// Each market subscription gets the price the inventory gives for its sid.
					s.setPrice(inv.getPrice(s.getSid()));
				}
				listener.onPlayQueryFinished();
			}
		});
	}

	/**
	 * Gives the listener the owned purchases of the catalogue's market subscriptions.
	 */
	public void queryForSubscriptions(final AppDataSet data, final OnPlayRefreshSubscriptionsFinishedListener listener) {
		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(Inventory inv) {
				// Only SKUs that are catalogue subscriptions are kept; owned item purchases are
				// left out.
				ArrayList<Purchase> valid = new ArrayList<Purchase>();
				for (Purchase p : inv.getAllPurchases()) {
					if (data.containSubscription(p.getSku())) {
						valid.add(p);
					}
				}
				listener.onPlayRefreshSubscriptionsFinished(valid);
			}
		});
	}

	public void startBuySubscription(String sid, OnPlayPurchaseItemFinishedListener listener) {
		startBuy(sid, true, listener);
	}

	public void startBuyItem(String iapId, OnPlayPurchaseItemFinishedListener listener) {
		startBuy(iapId, false, listener);
	}

	// the listener hears only of completed purchases
	private void startBuy(String sku, final boolean subscription, final OnPlayPurchaseItemFinishedListener listener) {
		Log.d(TAG, "Buy " + sku);
		// The cast throws a ClassCastException unless this PlaySupport was built with an Activity.
		mHelper.launchPurchaseFlow((Activity) mContext, sku, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				// On failure the listener is not called; the result's message only goes to the
				// log.
				if (result.isFailure()) {
					Log.d(TAG, "Purchase not completed: " + result.getMessage());
					return;
				}
				listener.onPlayPurchaseItemFinished(purchase, subscription);
			}
		});
	}
}
