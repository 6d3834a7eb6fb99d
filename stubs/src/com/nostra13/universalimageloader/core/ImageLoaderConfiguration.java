/*
 * Stand-in for com.nostra13.universalimageloader.core.ImageLoaderConfiguration (Universal Image
 * Loader; no served version has all the members the app calls): the loader's context, memory
 * cache size and default display options.
 */
package com.nostra13.universalimageloader.core;

import android.content.Context;

public final class ImageLoaderConfiguration {

	final Context context;
	final int memoryCacheSize;
	final DisplayImageOptions defaultDisplayImageOptions;

	private ImageLoaderConfiguration(Builder b) {
		context = b.context;
		memoryCacheSize = b.memoryCacheSize;
		defaultDisplayImageOptions = b.defaultDisplayImageOptions;
	}

	public static class Builder {
		private final Context context;
		private int memoryCacheSize;
		private DisplayImageOptions defaultDisplayImageOptions;

		public Builder(Context context) {
			this.context = context.getApplicationContext();
		}

		/** Memory cache size in bytes. */
		public Builder memoryCacheSize(int bytes) {
			memoryCacheSize = bytes;
			return this;
		}

		public Builder defaultDisplayImageOptions(DisplayImageOptions options) {
			defaultDisplayImageOptions = options;
			return this;
		}

		/** The memory cache keeps one bitmap per uri, whatever the view size, so this is always so. */
		public Builder denyCacheImageMultipleSizesInMemory() {
			return this;
		}

		public ImageLoaderConfiguration build() {
			return new ImageLoaderConfiguration(this);
		}
	}
}
