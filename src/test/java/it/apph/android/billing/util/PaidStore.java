package it.apph.android.billing.util;

/**
 * Test side of the billing stand-in (IabHelper): only tests set the store to paid (owned
 * purchases, prices) and back to unpaid.
 */
public class PaidStore {
	public static void own(String sku, String token) {
		IabHelper.owned.add(new Purchase(sku, token));
	}

	public static void price(String sku, String price) {
		IabHelper.prices.put(sku, price);
	}

	public static void unpaid() {
		IabHelper.owned.clear();
		IabHelper.prices.clear();
	}
}
