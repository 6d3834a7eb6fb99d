/*
 * Stand-in for com.nostra13.universalimageloader.core.DisplayImageOptions (Universal Image
 * Loader; no served version has all the members the app calls): how one displayImage call caches
 * and what it shows meanwhile.
 */
package com.nostra13.universalimageloader.core;

public final class DisplayImageOptions {

	final boolean cacheInMemory;
	final boolean cacheOnDisc;
	final int imageForEmptyUri;
	final int stubImage;

	private DisplayImageOptions(Builder b) {
		cacheInMemory = b.cacheInMemory;
		cacheOnDisc = b.cacheOnDisc;
		imageForEmptyUri = b.imageForEmptyUri;
		stubImage = b.stubImage;
	}

	public static class Builder {
		private boolean cacheInMemory;
		private boolean cacheOnDisc;
		private int imageForEmptyUri;
		private int stubImage;

		public Builder cacheInMemory() {
			cacheInMemory = true;
			return this;
		}

		public Builder cacheOnDisc() {
			cacheOnDisc = true;
			return this;
		}

		/** Drawable shown when the uri is null or empty (0: none). */
		public Builder showImageForEmptyUri(int resId) {
			imageForEmptyUri = resId;
			return this;
		}

		/** Drawable shown while the image loads (0: none). */
		public Builder showStubImage(int resId) {
			stubImage = resId;
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(this);
		}
	}
}
