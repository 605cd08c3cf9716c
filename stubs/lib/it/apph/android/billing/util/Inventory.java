package it.apph.android.billing.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the store billing library's inventory (not served): the owned purchases and the
 * prices the store gives.
 */
public class Inventory {
	private List<Purchase> purchases;
	private Map<String, String> prices;

	Inventory(List<Purchase> purchases, Map<String, String> prices) {
		this.purchases = new ArrayList<Purchase>(purchases);
		this.prices = prices;
	}

	public List<Purchase> getAllPurchases() {
		return purchases;
	}

	/** The store's price of a sku, null when the store gives none. */
	public String getPrice(String sku) {
		return prices.get(sku);
	}
}
