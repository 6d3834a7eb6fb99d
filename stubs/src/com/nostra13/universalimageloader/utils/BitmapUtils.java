/*
 * Stand-in for com.nostra13.universalimageloader.utils.BitmapUtils (the app's addition to its
 * copy of Universal Image Loader): turns a decoded photo upright by its file's EXIF orientation.
 */
package com.nostra13.universalimageloader.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public final class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * Returns the bitmap rotated by the EXIF orientation of the file at path; the bitmap itself
	 * when the file has none, cannot be read, or the bitmap is null.
	 */
	public static Bitmap rotateOrientation(Bitmap bitmap, String path) {
		if (bitmap == null || path == null) {
			return bitmap;
		}
		int degrees;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				return bitmap;
			}
		} catch (IOException e) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
