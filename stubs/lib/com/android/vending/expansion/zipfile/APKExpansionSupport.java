package com.android.vending.expansion.zipfile;

/*
 * Stand-in for APKExpansionSupport of the store's APK Expansion Zip Library (not served): opens the
 * main expansion file in this device's expansion-file folder,
 * <external storage>/Android/obb/<package>/main.<version>.<package>.obb.
 */

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

	/** null when the main expansion file is not there; no patch file is shipped. */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
			throws IOException {
		String packageName = ctx.getPackageName();
		File main = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName
				+ "/main." + mainVersion + "." + packageName + ".obb");
		return main.exists() ? new ZipResourceFile(main.getPath()) : null;
	}
}
