/*
 * Stand-in for com.umeng.socialize.media.UMImage (share SDK, not served): the image of a share,
 * a drawable of the app or a file path / url.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	/** The file path or url, null for a drawable. */
	public final String path;
	/** The drawable, 0 for a path. */
	public final int resId;

	public UMImage(Context context, int resId) {
		this.path = null;
		this.resId = resId;
	}

	public UMImage(Context context, String path) {
		this.path = path;
		this.resId = 0;
	}
}
