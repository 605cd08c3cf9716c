package com.google.android.vending.licensing;

/*
 * Stand-in for LicenseChecker of the store's Licensing Library and the store's licence server
 * behind it (neither is served): there is no server and no key here, so every check is refused.
 */

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	/** Policy.NOT_LICENSED of the library */
	private static final int NOT_LICENSED = 0x0231;

	/** The key would check the server's signed answer; with no answer it is not read. */
	public LicenseChecker(Context context, String encodedPublicKey) {
	}

	/** Answers, on the main thread, that this app is not licensed. */
	public void checkAccess(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}
}
