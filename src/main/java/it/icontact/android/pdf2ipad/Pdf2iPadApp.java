/*
 * Application subclass that sets up shared state when the process starts. onCreate initialises the
 * P2IProp singleton before anything else runs, logs the SDK level, and stores in a static flag
 * whether the device is new enough for native PDF handling.
 */
package it.icontact.android.pdf2ipad;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import it.icontact.android.pdf2ipad.utils.Log;
import it.icontact.android.pdf2ipad.utils.P2IProp;

public class Pdf2iPadApp extends Application {

	/** Analytics dispatch period. */
	private static final int GA_DISPATCH_PERIOD = 30;

	/** Persistent tracker */
	private Tracker mTracker;

	/** Loading directive */
	public boolean memCache = true;
	public boolean fileCache = true;

	/**
	 * Written once in onCreate: SDK levels above KITKAT_WATCH (20) give true, so API 21 yields
	 * true and API 19 yields false.
	 */
	public static boolean isNativePDF = false;

	public Pdf2iPadApp() {

	}

	@Override
	public void onCreate() {
		super.onCreate();

		// init singletons;
		initSingletons();

		Log.d(getString(R.string.app_name), "Android v." + android.os.Build.VERSION.SDK_INT);

		// check if native pdf
		isNativePDF = android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH;

	}

	protected void initSingletons() {
		// Uses the application context, which lives as long as the process, not a single screen.
		P2IProp.initInstance(getApplicationContext());
	}

	synchronized public Tracker getDefaultTracker() {
		return mTracker;
	}
}
