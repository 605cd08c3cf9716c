/*
 * Holds the app's settings in one shared instance: initInstance builds it from a Context, and
 * getInstance returns null until then. Paths are built from the app's private files folder plus
 * names from resources. The installed content ids, the offline subscription code and the
 * statistics id are stored in the p2iprop shared preferences and written with commit. idApp and
 * appVersion live only in memory.
 */
package it.icontact.android.pdf2ipad.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.globals.Globals;

/**
 * The app's settings: paths, installed contents, offline subscription code. What it records is kept
 * in the shared preferences, so it lasts across restarts.
 */
public class P2IProp {
	private static final String PREFS = "p2iprop";
	private static final String KEY_INSTALLED = "installed_apps";
	private static final String KEY_OFFLINE_SUBSCRIPTION = "offline_subscription";
	private static final String KEY_STATS = "stats_id";

	/** AQuery caching of the covers */
	public static boolean memCache = true;
	public static boolean fileCache = true;

	private static P2IProp instance;
	/**
	 * Static, so it is kept apart from the instance and is set without initInstance.
	 */
	private static int appVersion;

	private Context mContext;
	private SharedPreferences prefs;
	private String idApp;

	private P2IProp(Context context) {
		this.mContext = context;
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void initInstance(Context context) {
		instance = new P2IProp(context);
	}

	public static P2IProp getInstance() {
		return instance;
	}

	public static int getAppVersion() {
		return appVersion;
	}

	public static void setAppVersion(int version) {
		appVersion = version;
	}

	public String getBasePath() {
		return mContext.getFilesDir().getAbsolutePath();
	}

	public String getApplicationsPath() {
		return getBasePath() + "/" + mContext.getString(R.string.applications_path);
	}

	public String getDownloadPath() {
		return getBasePath() + "/" + mContext.getString(R.string.download_path);
	}

	public Set<String> getInstalledApps() {
		// Returns a copy, so callers can add or remove ids without touching the set the
		// preferences hold. The add and remove methods below rely on this: they edit the copy and
		// then store the whole set again.
		return new HashSet<String>(prefs.getStringSet(KEY_INSTALLED, new HashSet<String>()));
	}

	public void addDownloadedContent(String contentId) {
		Set<String> installed = getInstalledApps();
		installed.add(contentId);
		// commit writes synchronously; adding an id that is already present leaves the set
		// unchanged.
		prefs.edit().putStringSet(KEY_INSTALLED, installed).commit();
	}

	public void removeDownloadedContent(String contentId) {
		Set<String> installed = getInstalledApps();
		installed.remove(contentId);
		prefs.edit().putStringSet(KEY_INSTALLED, installed).commit();
	}

	public String getIdApp() {
		return idApp;
	}

	public void setIdApp(String idApp) {
		this.idApp = idApp;
	}

	public boolean isMonografia() {
		// Compares with the id given to setIdApp; the result is false while that id is still null.
		return Globals.ID_MONOGRAFIA.equals(idApp);
	}

	public String getAndroidId() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getOfflineSubscription() {
		return prefs.getString(KEY_OFFLINE_SUBSCRIPTION, "");
	}

	public void setOfflineSubscription(String code) {
		prefs.edit().putString(KEY_OFFLINE_SUBSCRIPTION, code).commit();
	}

	public boolean hasValidOfflineSubscription() {
		// Any stored non-empty code counts as valid; the code is not checked again here.
		return getOfflineSubscription().length() > 0;
	}

	public void setStatsEnabled(String trackingId) {
		prefs.edit().putString(KEY_STATS, trackingId).commit();
	}

	public boolean hasStatisticsEnabled() {
		// Statistics count as enabled once a non-empty tracking id has been stored.
		return prefs.getString(KEY_STATS, "").length() > 0;
	}
}
