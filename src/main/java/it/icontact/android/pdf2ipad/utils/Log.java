/*
 * Static wrappers that pass each tag and message straight to android.util.Log at debug, info or
 * error level, the last optionally with a throwable.
 */
package it.icontact.android.pdf2ipad.utils;

/**
 * The app's log: hands on to android.util.Log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
