package it.apph.android.billing.util;

/**
 * Stand-in for the store billing library's operation result (not served).
 */
public class IabResult {
	private boolean success;
	private String message;

	IabResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isFailure() {
		return !success;
	}

	public String getMessage() {
		return message;
	}
}
