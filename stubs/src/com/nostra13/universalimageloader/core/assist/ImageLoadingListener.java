/*
 * Stand-in for com.nostra13.universalimageloader.core.assist.ImageLoadingListener (Universal Image
 * Loader, the early one-argument callbacks the app implements). Called on the main thread.
 */
package com.nostra13.universalimageloader.core.assist;

import android.graphics.Bitmap;

public interface ImageLoadingListener {
	void onLoadingStarted();

	void onLoadingFailed(FailReason failReason);

	void onLoadingComplete(Bitmap loadedImage);

	void onLoadingCancelled();
}
