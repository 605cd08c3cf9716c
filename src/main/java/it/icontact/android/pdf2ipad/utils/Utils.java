/*
 * Static helpers used across screens: dp-to-pixel conversions, screen orientation and size, free
 * external storage, connectivity, recursive folder deletion and releasing the drawables of a view
 * tree.
 */
package it.icontact.android.pdf2ipad.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.File;

/**
 * Screen, storage and network helpers shared by the screens.
 */
public class Utils {

	public enum ScreenOrientation {
		PORTRAIT, LANDSCAPE
	}

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Scales by densityDpi over 160 without rounding: 10 dp at 320 dpi gives 20.0 px.
		return dp * (metrics.densityDpi / 160f);
	}

	public static int calculatePixelsFromDip(int dip, Context context) {
		// Adds 0.5 before truncating, so the result is rounded: 15 dip at density 1.5 gives 22.5 +
		// 0.5, which becomes 23 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The dimension resource in dp, converted to pixels.
	 */
	public static float calculatePixelsFromResourcesDimension(int dimenId, Context context) {
		return context.getResources().getDimension(dimenId);
	}

	public static long getFreeSpaceinBytes() {
		// Measures the external storage, not the app's internal files folder.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes();
	}

	public static ScreenOrientation getCurrentOrientation(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		// Any value other than landscape, including undefined, counts as portrait.
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT;
	}

	public static Point getDimensions(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * Drops the drawables and listeners of a view tree, so its bitmaps can be freed.
	 */
	public static void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Depth first: each child's tree is unbound before the group drops its children.
				unbindDrawables(group.getChildAt(i));
			}
			// AdapterView doesn't support removeAllViews and throws, so its children are only
			// unbound.
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory()) {
						deleteDirectory(f);
					} else {
						f.delete();
					}
				}
			}
		}
		// Contents are deleted depth first, so this final delete finds the folder empty. The
		// result is false if the path didn't exist or couldn't be removed; the results for the
		// children are ignored.
		return path.delete();
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null active network counts as offline.
		return netInfo != null && netInfo.isConnected();
	}
}
