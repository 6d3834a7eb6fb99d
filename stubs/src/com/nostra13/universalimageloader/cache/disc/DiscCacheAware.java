/*
 * Stand-in for com.nostra13.universalimageloader.cache.disc.DiscCacheAware (Universal Image
 * Loader): the ImageLoader's disc cache, as the app reads it.
 */
package com.nostra13.universalimageloader.cache.disc;

import java.io.File;

public interface DiscCacheAware {
	/** The cached file of the image at this uri, or null when it is not in the disc cache. */
	File get(String uri);
}
