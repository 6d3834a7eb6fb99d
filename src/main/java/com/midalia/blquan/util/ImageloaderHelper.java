/*
 * Loads images into ImageViews through the shared ImageLoader instance, setting its disc cache
 * path before each load. The overloads add a placeholder resource, and then a caller-chosen cache
 * path and a loading listener.
 */
package com.midalia.blquan.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class ImageloaderHelper {
    
    /**
     * One Builder is shared by both overloads that take options. Each call sets its own
     * placeholder on the Builder before build, so the Builder keeps the last defaultResId it was
     * given.
     */
    private static final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc();

    public static void setImage(ImageView view, String url) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The path is set on the singleton, not on this one load. The third overload switches it
        // to localPath, and the next call to either of the first two sets it back to
        // AppConfig.IMAGE_CACHE_DIR.
        imageLoader.setDiscCachePath(AppConfig.IMAGE_CACHE_DIR);
        imageLoader.displayImage(url, view);
    }

    public static void setImage(ImageView view, String url, int defaultResId) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.setDiscCachePath(AppConfig.IMAGE_CACHE_DIR);
        imageLoader.displayImage(url, view, builder.showImageForEmptyUri(defaultResId)
                                           .showStubImage(defaultResId)
                                           .build());
    }
    
    public static void setImage(ImageView view, String url, int defaultResId,String localPath,ImageLoadingListener listener) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.setDiscCachePath(localPath);
        imageLoader.displayImage(url, view, builder.showImageForEmptyUri(defaultResId)
                                           .showStubImage(defaultResId)
                                           .build(), listener);
    }
}
