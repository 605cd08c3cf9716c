package it.apph.android.billing.util;

/**
 * Stand-in for the store billing library's purchase (not served): the bought sku and its token.
 */
public class Purchase {
	private String sku;
	private String token;

	Purchase(String sku, String token) {
		this.sku = sku;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
