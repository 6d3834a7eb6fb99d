/*
 * Stand-in for com.nostra13.universalimageloader.utils.StorageUtils (Universal Image Loader):
 * where the app's cache files go.
 */
package com.nostra13.universalimageloader.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class StorageUtils {

	private StorageUtils() {
	}

	/** The app's cache directory on external storage when mounted, else the internal one. */
	public static File getCacheDirectory(Context context) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir;
	}
}
