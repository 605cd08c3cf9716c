package com.google.android.vending.licensing;

/*
 * Stand-in for LicenseCheckerCallback of the store's Licensing Library (not served): the answer of a
 * licence check; the stand-in checker only refuses.
 */
public interface LicenseCheckerCallback {
	void dontAllow(int reason);
}
